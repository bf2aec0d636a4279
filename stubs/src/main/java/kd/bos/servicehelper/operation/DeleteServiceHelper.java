// Stand-in for the platform's delete service: removes matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
	public static int delete(String entity, QFilter[] filters) {
		List<DynamicObject> doomed = Query.match(entity, filters);
		synchronized (Store.class) {
			Store.rows(entity).removeAll(doomed);
		}
		Store.touch();
		return doomed.size();
	}
}
