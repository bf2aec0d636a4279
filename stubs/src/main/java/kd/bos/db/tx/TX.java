// Stand-in for the platform's transactions: the outermost one keeps a snapshot of the store.
package kd.bos.db.tx;

import standin.Store;

public class TX {
	private static final ThreadLocal<TXHandle> OUTER = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> INNER_ROLLBACK = new ThreadLocal<>();

	public static TXHandle required() {
		if (OUTER.get() != null) {
			return new TXHandle(null);
		}
		TXHandle h = new TXHandle(Store.snapshot());
		OUTER.set(h);
		return h;
	}

	static void end(TXHandle h) {
		OUTER.remove();
		if (Boolean.TRUE.equals(INNER_ROLLBACK.get())) {
			h.markRollback();
		}
		INNER_ROLLBACK.remove();
	}

	static void rollbackOuter() {
		INNER_ROLLBACK.set(true);
	}
}
