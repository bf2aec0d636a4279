// Stand-in for the platform's job description: what the scheduler runs, for whom, in which language.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
	private String id;
	private String name;
	private JobType jobType;
	private String taskClassname;
	private long runByUserId;
	private Lang runByLang;
	private Map<String, Object> params = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public long getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}

	public void setRunByLang(Lang runByLang) {
		this.runByLang = runByLang;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
