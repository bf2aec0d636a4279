/*
 * Data access for pool records and their write-off history; callers get full records that they can
 * edit and save.
 */
package kd.fi.er.business.dao.billing;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 报销池数据访问：返回可直接保存的完整单据（含关联明细 voucherentity）
 */
public interface IBillingPoolDao {

    /**
     * Loads the properties listed in selectProperties for every record that matches filter.
     */
    DynamicObject[] query(String selectProperties, QFilter filter);

    /**
     * 按主键查询，不存在时返回 null
     */
    DynamicObject queryOne(String selectProperties, Long pk);

    /**
     * 报销池记录在报销单某一分录上的历史核销记录 er_billing_writeoff_rec
     */
    List<DynamicObject> queryHistoryWriteOffRecord(Long billingid, Long tentryid);
}
