// Stand-in for the platform's entity metadata: the entity number and its table.
package kd.bos.entity;

public class MainEntityType {
	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return standin.Store.tableOf(name);
	}
}
