// Stand-in for the platform's business-data service: full, saveable copies of stored records.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(entity);
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
		return load(entity, selectProperties, filters, null);
	}

	/**
	 * In this stub selectProperties is ignored and every stored property is copied, whereas the
	 * platform loads only the selected properties.
	 */
	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
		List<DynamicObject> rows = Query.match(entity, filters);
		rows.replaceAll(Store::copy);
		Query.sort(rows, orderBy);
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		return load(type.getName(), "", new QFilter[] {new QFilter("id", "in", pks)});
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject[] rows = load(entity, "", new QFilter[] {new QFilter("id", "=", pk)});
		return rows.length == 0 ? null : rows[0];
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
		DynamicObject[] rows = load(entity, selectProperties, filters);
		return rows.length == 0 ? null : rows[0];
	}

	/**
	 * The FromCache methods in this stub read the store again on each call, with no cache between,
	 * so a row saved a moment earlier is always seen.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, "", filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
		return loadSingle(entity, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject row : load(entity, selectProperties, filters)) {
			map.put(row.getPkValue(), row);
		}
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		return loadFromCache(entity, "", new QFilter[] {new QFilter("id", "in", pks)});
	}
}
