// Stand-in for the platform's progress bar: once started, the host polls it (a ProgressEvent to its
// listeners) until it is stopped.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
	public ProgressBar(String key) {
		super(key, "progressbar");
	}

	public void addProgressListener(ProgresssListener listener) {
		listen("progress", listener);
	}

	public void start() {
		record().put("state", "started");
	}

	public void stop() {
		record().put("state", "stopped");
	}

	/** Stand-in's own: started and not stopped since. */
	public boolean isRunning() {
		return "started".equals(record().get("state"));
	}
}
