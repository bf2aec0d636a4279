// Stand-in for the platform's permission service: a user's orgs come from the store entity perm_userorg
// (user, org; or user with allorg = true for every org), org views from bos_org_structure and bos_org_viewschema.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	/**
	 * In both overloads here appId, entityNum and permItemId are ignored, and grants come only
	 * from perm_userorg, whereas the platform's permission service checks the user's rights for
	 * that app, entity and permission item.
	 */
	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		if (hasAll(userId)) {
			return new HasPermOrgResult(true, ids("bos_org", "id", null));
		}
		return new HasPermOrgResult(false, granted(userId));
	}

	/** The user's orgs that belong to the view with that number, with their subordinates there when includeSub. */
	public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean includeSub) {
		List<Object> views = new ArrayList<>(ids("bos_org_viewschema", "id", new QFilter("number", "=", orgViewType)));
		QFilter inView = new QFilter("view", "in", views);
		if (hasAll(userId)) {
			return new HasPermOrgResult(true, ids("bos_org_structure", "org", inView));
		}
		DynamicObject[] rows = QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[] {inView}).toArray(new DynamicObject[0]);
		Set<Long> result = new LinkedHashSet<>();
		for (Long org : granted(userId)) {
			for (DynamicObject row : rows) {
				if (row.getLong("org") == org) {
					result.add(org);
				}
			}
		}
		for (int size = -1; includeSub && size != result.size();) {
			size = result.size();
			for (DynamicObject row : rows) {
				if (result.contains(row.getLong("parent"))) {
					result.add(row.getLong("org"));
				}
			}
		}
		return new HasPermOrgResult(false, new ArrayList<>(result));
	}

	private static boolean hasAll(long userId) {
		return QueryServiceHelper.exists("perm_userorg", new QFilter[] {new QFilter("user", "=", userId), new QFilter("allorg", "=", true)});
	}

	private static List<Long> granted(long userId) {
		return ids("perm_userorg", "org", new QFilter("user", "=", userId));
	}

	private static List<Long> ids(String entity, String field, QFilter filter) {
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[] {filter})) {
			if (row.get(field) != null && row.getLong(field) != 0L) {
				ids.add(row.getLong(field));
			}
		}
		return new ArrayList<>(ids);
	}
}
