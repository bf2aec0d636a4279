// Stand-in for the platform's custom control: keeps the data handed to the client.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	public CustomControl(String key) {
		super(key, "custom");
	}

	public void setData(Object data) {
		record().put("data", data);
	}
}
