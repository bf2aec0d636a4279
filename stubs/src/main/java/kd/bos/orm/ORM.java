// Stand-in for the platform's ORM: turns a batch result into plain data entities.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	/** One entity per remaining row, holding every column of the result under its name. */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		String[] names = dataSet.getRowMeta().getFieldNames();
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			DynamicObject obj = new DynamicObject((String) null);
			for (String name : names) {
				obj.set(name, row.get(name));
			}
			result.add(obj);
		}
		return result;
	}
}
