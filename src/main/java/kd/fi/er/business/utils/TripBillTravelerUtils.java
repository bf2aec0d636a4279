/*
 * Builds the traveler picker filter from the company's and org's primary keys, joined with OR so
 * that a user matching either one is offered.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 差旅单据的同行人
 */
public class TripBillTravelerUtils {

    /**
     * 同行人可选范围：单据公司的人员（bos_user.company），或申请部门的人员（bos_user.dept）
     */
    public static QFilter getTravelerF7QFilter(DynamicObject company, DynamicObject org) {
        return new QFilter("company", "=", ErCommonUtils.getPk(company))
                .or(new QFilter("dept", "=", ErCommonUtils.getPk(org)));
    }
}
