// Stand-in for the platform's toolbar control: its item clicks go to the item click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	public Toolbar(String key) {
		super(key, "toolbar");
	}

	public void addItemClickListener(ItemClickListener listener) {
		listen("item", listener);
	}
}
