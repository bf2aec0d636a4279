/*
 * Looks up standard settings by key: get returns the value column's text from one matching
 * er_stdconfig row, or null when no row matches.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 费用标准配置：er_stdconfig 中按 key 取 value
 */
public class ErStdConfig {

    public static String get(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("er_stdconfig", "value",
                new QFilter[] {new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }

    /**
     * 差旅金额为 0 的发票是否生成明细，"0" 为不生成
     */
    public static String getInvoiceZeroAmountCreateItem() {
        return get("invoice_zeroamount_createitem");
    }
}
