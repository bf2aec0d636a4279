/*
 * Finds the closest flagged organization for a department. The two public methods differ only in
 * the flag checked and in whether the department itself counts. Both call findUp, which builds the
 * candidate chain, loads the flagged ones in one cached query, and returns the first in chain
 * order.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 单据公共服务：部门所属的公司与核算组织
 * <p>
 * 沿行政组织（视图 01）自部门向上查找，组织资料 bos_org 上 iscompany 标识公司、isaccounting 标识核算组织。
 */
public class CoreBaseBillServiceHelper {

    /**
     * 部门所属公司（部门本身是公司时即为本身），找不到时为 null
     */
    public static Long initCompanyByDept(Long deptId) {
        // The department itself is always a candidate, so a department that is a company returns
        // its own id.
        return findUp(deptId, true, "iscompany");
    }

    /**
     * 部门的核算组织；includeSelf 为 true 时部门本身也在查找之列。找不到时为 null
     */
    public static Long getAccountOrgId(Long deptId, boolean includeSelf) {
        return findUp(deptId, includeSelf, "isaccounting");
    }

    private static Long findUp(Long deptId, boolean includeSelf, String flag) {
        if (deptId == null) {
            return null;
        }
        // Order matters: the department comes first when it is included, then its superiors in the
        // order OrgUnitServiceHelper returns them. The loop below returns the first flagged one.
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.add(deptId);
        }
        // getOrDefault gives an empty list of superiors when the result has no entry for the
        // department.
        orgIds.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("01", Collections.singletonList(deptId))
                .getOrDefault(deptId, Collections.emptyList()));
        Map<Object, DynamicObject> flagged = BusinessDataServiceHelper.loadFromCache("bos_org", "id," + flag,
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter(flag, "=", Boolean.TRUE)});
        // The loop walks orgIds instead of the map, so the result is the earliest flagged id in
        // chain order, whatever order the map has.
        for (Long orgId : orgIds) {
            if (flagged.containsKey(orgId)) {
                return orgId;
            }
        }
        return null;
    }
}
