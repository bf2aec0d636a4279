// Stand-in for the platform's text field control; the value lives in the model.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
	public TextEdit(String key) {
		super(key, "text");
	}
}
