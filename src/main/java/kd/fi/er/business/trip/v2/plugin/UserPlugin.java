/*
 * Finds a user's main department: it walks the position rows in order, takes the first one not
 * flagged part-time and turns its dpt value into a primary key.
 */
package kd.fi.er.business.trip.v2.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅人员同步插件
 */
public class UserPlugin {

    /**
     * 人员的主职部门：任职分录 entryentity 中第一条非兼职（ispartjob）行的部门 dpt，没有时为 null
     */
    public static Long getDept(DynamicObject user) {
        for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
            if (!position.getBoolean("ispartjob")) {
                return ErCommonUtils.getPk(position.get("dpt"));
            }
        }
        return null;
    }
}
