// Stand-in for the platform's entry collection: a list of rows that can make new rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final String entryName;

	public DynamicObjectCollection() {
		this((String) null);
	}

	public DynamicObjectCollection(String entryName) {
		this.entryName = entryName;
	}

	public DynamicObjectCollection(Collection<DynamicObject> rows) {
		this((String) null);
		addAll(rows);
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(entryName);
		add(row);
		return row;
	}
}
