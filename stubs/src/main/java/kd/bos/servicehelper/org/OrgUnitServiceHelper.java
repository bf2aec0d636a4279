// Stand-in for the platform's org service: answered from bos_org_structure (org, parent, view) and the view
// schemas bos_org_viewschema (id, number).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/** The org of the first bos_org_structure row without a parent (parent empty or 0); 0 when there is none. */
	public static long getRootOrgId() {
		for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[0])) {
			if (row.getLong("parent") == 0L && row.getLong("org") != 0L) {
				return row.getLong("org");
			}
		}
		return 0L;
	}

	/** Each org's superiors in the view with that number, nearest first (an org without any has an empty list). */
	public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
		Map<Long, Long> parents = new HashMap<>();
		for (DynamicObject view : QueryServiceHelper.query("bos_org_viewschema", "id", new QFilter[] {new QFilter("number", "=", viewNumber)})) {
			for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[] {new QFilter("view", "=", view.get("id"))})) {
				if (row.get("parent") != null && row.getLong("parent") != 0L) {
					parents.put(row.getLong("org"), row.getLong("parent"));
				}
			}
		}
		Map<Long, List<Long>> result = new LinkedHashMap<>();
		for (Long orgId : orgIds) {
			List<Long> superiors = new ArrayList<>();
			for (Long p = parents.get(orgId); p != null && !superiors.contains(p) && !p.equals(orgId); p = parents.get(p)) {
				superiors.add(p);
			}
			result.put(orgId, superiors);
		}
		return result;
	}
}
