// Stand-in for the platform's request context: user, org and tenant from the store file, per thread.
package kd.bos.context;

import standin.Store;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
	private long userId;
	private long orgId;
	private String tenantId;

	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		if (rc == null) {
			rc = new RequestContext();
			rc.userId = Store.context().getLongValue("userId");
			rc.orgId = Store.context().getLongValue("orgId");
			rc.tenantId = Store.context().getString("tenantId");
			CURRENT.set(rc);
		}
		return rc;
	}

	public static RequestContext copyAndSet(RequestContext source) {
		RequestContext rc = source.copy();
		CURRENT.set(rc);
		return rc;
	}

	/** Forgets this thread's context, so the next get() reads the store file's again. */
	public static void reset() {
		CURRENT.remove();
	}

	public RequestContext copy() {
		RequestContext rc = new RequestContext();
		rc.userId = userId;
		rc.orgId = orgId;
		rc.tenantId = tenantId;
		return rc;
	}

	public long getCurrUserId() {
		return userId;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getOrgId() {
		return orgId;
	}

	public String getTenantId() {
		return tenantId;
	}
}
