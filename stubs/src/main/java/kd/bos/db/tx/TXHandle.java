// Stand-in for the platform's transaction handle: a rollback restores the store as it was at the start.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class TXHandle implements AutoCloseable {
	private final Map<String, List<DynamicObject>> before;
	private boolean rollback;

	TXHandle(Map<String, List<DynamicObject>> before) {
		this.before = before;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (before != null) {
			TX.end(this);
			if (rollback) {
				Store.restore(before);
			}
		} else if (rollback) {
			TX.rollbackOuter();
		}
	}
}
