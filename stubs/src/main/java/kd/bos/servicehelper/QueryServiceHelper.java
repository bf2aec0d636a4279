// Stand-in for the platform's query service: plain rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;

/**
 * Every overload forwards to Query, with top -1 when none is given; queryOne returns its one row
 * or null, and exists by pk filters on id.
 */
public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return Query.query(entity, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys) {
		return Query.query(entity, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
		return Query.query(entity, selectFields, filters, orderBys, top);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Query.query(entity, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.match(entity, filters).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
	}
}
