// Stand-in for the platform's list box control.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
	public Listbox(String key) {
		super(key, "listbox");
	}

	public void addItems(List<ListboxItem> items) {
		@SuppressWarnings("unchecked")
		List<Map<String, String>> list = (List<Map<String, String>>) record().computeIfAbsent("items", k -> new ArrayList<>());
		for (ListboxItem item : items) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("id", item.getId());
			m.put("name", item.getName());
			list.add(m);
		}
	}

	public void addListboxClickListener(ListboxClickListener listener) {
		listen("listbox", listener);
	}
}
