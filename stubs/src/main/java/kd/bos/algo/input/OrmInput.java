// Stand-in for the batch engine's entity source: a query over the store; with a RowMeta the selected values are
// named and converted by its fields, in order.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class OrmInput implements Input {
	private final String entityName;
	private final String selectFields;
	private final QFilter[] filters;
	private final RowMeta rowMeta;

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		this(algoKey, entityName, selectFields, filters, null);
	}

	public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
		this.entityName = entityName;
		this.selectFields = selectFields;
		this.filters = filters;
		this.rowMeta = rowMeta;
	}

	/** The columns this source gives: the RowMeta's, or the select names with their stored types. */
	public RowMeta getRowMeta() {
		if (rowMeta != null) {
			return rowMeta;
		}
		List<Field> fields = new ArrayList<>();
		Query.items(selectFields).forEach(i -> fields.add(new Field(i.name, DataType.AnyType)));
		return new RowMeta(fields.toArray(new Field[0]));
	}

	/** Runs the query now. */
	public List<Map<String, Object>> read() {
		Field[] fields = getRowMeta().getFields();
		List<Query.Item> items = Query.items(selectFields);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DynamicObject obj : Query.query(entityName, selectFields, filters, null, -1)) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < fields.length && i < items.size(); i++) {
				row.put(fields[i].getName(), fields[i].getDataType().convert(obj.get(items.get(i).name)));
			}
			rows.add(row);
		}
		return rows;
	}
}
