// Stand-in for the platform's scheduled-job kinds.
package kd.bos.schedule.api;

public enum JobType {
	BIZ
}
