// Stand-in for the finance cloud's task kinds.
package kd.bos.ext.fi.thread;

public enum TaskType {
	ER_LOG_TASK, ER_TRIP_TASK, ER_INVOICE_TASK
}
