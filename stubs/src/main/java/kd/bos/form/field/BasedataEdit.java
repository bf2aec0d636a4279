// Stand-in for the platform's basedata field control: opening its F7 picker fires beforeF7Select.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
	public BasedataEdit(String key) {
		this(key, "basedata");
	}

	protected BasedataEdit(String key, String kind) {
		super(key, kind);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		listen("f7", listener);
	}
}
