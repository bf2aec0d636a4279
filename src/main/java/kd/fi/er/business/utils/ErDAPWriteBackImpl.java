/*
 * Plugs expense bills into the inherited voucher write-back with both field hooks empty, so
 * deleting or creating a voucher adds nothing to fieldValues.
 */
package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用单据凭证反写：凭证状态与记账日期由父类处理，无额外字段
 */
public class ErDAPWriteBackImpl extends AbstractErDAPWriteBackUtils {

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValues, DynamicObject bill, long billId) {
    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValues, DynamicObject bill, long billId) {
    }
}
