// Stand-in for the platform's request context: user, org and tenant from the store file, per thread.
package kd.bos.context;

import standin.Store;

public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
	private long userId;
	private long orgId;
	private String tenantId;
	private String accountId;

	public static RequestContext get() {
		RequestContext rc = CURRENT.get();
		if (rc == null) {
			rc = new RequestContext();
			rc.userId = Store.context().getLongValue("userId");
			rc.orgId = Store.context().getLongValue("orgId");
			rc.tenantId = Store.context().getString("tenantId");
			rc.accountId = Store.context().getString("accountId");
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
		rc.accountId = accountId;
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

	public String getAccountId() {
		return accountId;
	}
}
