// Stand-in for the platform's progress bar listener (the name is spelled so by the platform's callers).
package kd.bos.form.control.events;

public interface ProgresssListener {
	void onProgress(ProgressEvent evt);
}
