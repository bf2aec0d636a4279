// Stand-in for the platform's label control.
package kd.bos.form.control;

public class Label extends Control {
	public Label(String key) {
		super(key, "label");
	}

	public void setText(String text) {
		record().put("text", text);
	}
}
