// Stand-in for the platform's database route: every route reaches the one in-memory store.
package kd.bos.db;

public class DBRoute {
	private DBRoute() {
	}

	public static DBRoute of(String name) {
		return new DBRoute();
	}
}
