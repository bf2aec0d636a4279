/*
 * Reads company-level expense parameters from er_sysparam by org and key.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公司参数：er_sysparam 中按公司（org）和参数名（key）取 value
 */
public class SystemParamterUtil {

    /**
     * 差旅行程是否显示币别
     */
    public static boolean getIsCurrencyShowinTripentry(Long companyId) {
        DynamicObject param = QueryServiceHelper.queryOne("er_sysparam", "value", new QFilter[] {
                new QFilter("org", "=", companyId), new QFilter("key", "=", "iscurrencyshowintripentry")});
        // A company with no row for this key gets false, the same as a stored false.
        return param != null && param.getBoolean("value");
    }
}
