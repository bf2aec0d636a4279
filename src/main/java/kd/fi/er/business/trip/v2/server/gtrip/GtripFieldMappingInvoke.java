/*
 * Starts Gaode syncs of users or of the org structure: each method hands the supplier name, the
 * entity name, null, the mapping number and the caller's params straight to TripCommonUtil.invoke.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 高德字段映射同步
 */
public class GtripFieldMappingInvoke {

    /**
     * 人员同步，params 的 qall 为人员过滤条件
     */
    public static void syncUser(String mappingNumber, Map<String, Object> params) {
        TripCommonUtil.invoke(Supplier.GAODE.name(), "bos_user", null, mappingNumber, params);
    }

    /**
     * 组织同步，params 的 qall 为组织结构过滤条件
     */
    public static void syncOrg(String mappingNumber, Map<String, Object> params) {
        TripCommonUtil.invoke(Supplier.GAODE.name(), "bos_org_structure", null, mappingNumber, params);
    }
}
