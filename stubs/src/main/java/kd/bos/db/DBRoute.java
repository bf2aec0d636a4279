// Stand-in for the platform's database route: every route reaches the one in-memory store.
package kd.bos.db;

public class DBRoute {
	private final String name;

	private DBRoute(String name) {
		this.name = name;
	}

	public static DBRoute of(String name) {
		return new DBRoute(name);
	}

	public String getRouteKey() {
		return name;
	}
}
