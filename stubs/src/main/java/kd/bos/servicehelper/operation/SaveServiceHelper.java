// Stand-in for the platform's save service: writes copies into the in-memory store, new ids where absent.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] dataEntities) {
		Object[] saved = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject obj = dataEntities[i];
			giveIds(obj);
			String entity = obj.getDataEntityType().getName();
			synchronized (Store.class) {
				List<DynamicObject> rows = Store.rows(entity);
				DynamicObject row = jsonAsText(Store.copy(obj));
				int at = 0;
				while (at < rows.size() && rows.get(at).getLong("id") != obj.getLong("id")) {
					at++;
				}
				if (at < rows.size()) {
					rows.set(at, row);
				} else {
					rows.add(row);
				}
			}
			saved[i] = obj;
		}
		Store.touch();
		return saved;
	}

	/** A fastjson value set on a field is stored as its text, as a text field holds it. */
	private static DynamicObject jsonAsText(DynamicObject row) {
		row.values().replaceAll((k, v) -> v instanceof com.alibaba.fastjson.JSON ? ((com.alibaba.fastjson.JSON) v).toJSONString() : v);
		return row;
	}

	private static void giveIds(DynamicObject obj) {
		if (obj.getLong("id") == 0L) {
			obj.set("id", Store.newId());
		}
		for (Object v : obj.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) v).forEach(SaveServiceHelper::giveIds);
			}
		}
	}
}
