// Stand-in for the platform's permitted-org answer: every org, or the listed ones.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
	private final boolean allOrgPerm;
	private final List<Long> hasPermOrgs;

	public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
		this.allOrgPerm = allOrgPerm;
		this.hasPermOrgs = hasPermOrgs;
	}

	public boolean hasAllOrgPerm() {
		return allOrgPerm;
	}

	/** A mutable list: callers add to it. */
	public List<Long> getHasPermOrgs() {
		return hasPermOrgs;
	}
}
