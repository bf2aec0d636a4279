// Stand-in for the platform's SQL access: a small interpreter over the in-memory store (standin.Sql).
package kd.bos.db;

import java.util.List;

import standin.Sql;

public class DB {
	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		try {
			return handler.handle(Sql.select(sql));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return Sql.update(sql, params) > 0;
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		int[] counts = new int[params.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = Sql.update(sql, params.get(i));
		}
		return counts;
	}
}
