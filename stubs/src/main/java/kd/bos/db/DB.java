// Stand-in for the platform's SQL access: a small interpreter over the in-memory store (standin.Sql).
package kd.bos.db;

import java.util.List;

public class DB {
	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		throw new UnsupportedOperationException("DB.query: not yet in the stand-in");
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		throw new UnsupportedOperationException("DB.execute: not yet in the stand-in");
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		throw new UnsupportedOperationException("DB.executeBatch: not yet in the stand-in");
	}
}
