// Stand-in for the platform's chart control; its data comes through IClientViewProxy.setFieldProperty.
package kd.bos.form.chart;

import kd.bos.form.control.Control;

public class Chart extends Control {
	public Chart(String key) {
		super(key, "chart");
	}

	public void clearData() {
		record().remove("data");
	}

	public void refresh() {
		record().merge("refreshed", 1, (a, b) -> (Integer) a + 1);
	}
}
