// Stand-in for the platform's progress poll event: the listener reports the progress to show.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class ProgressEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ProgressEvent(Control source) {
		super(source);
	}

	public void setProgress(int progress) {
		((Control) getSource()).record().put("progress", progress);
	}
}
