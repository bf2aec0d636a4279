/*
 * Contract for applying one pool write-back through doWriteBack. A default helper rebuilds the
 * header's related-bill numbers from its link rows.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 报销池回写
 */
public interface IBillingWriteBack {

    void doWriteBack();

    /**
     * 关联关系变动后，按剩余的关联明细重算表头的关联单据号（去重，逗号分隔）
     */
    default void calcRelBills(DynamicObject billingPool, DynamicObjectCollection voucherEntity) {
        // Null and empty numbers are dropped and first-appearance order is kept, so rows A, B, A
        // give "A,B". With no rows left, the header gets an empty string.
        billingPool.set("relbills", voucherEntity.stream().map(v -> v.getString("relbills"))
                .filter(no -> no != null && !no.isEmpty()).distinct().collect(Collectors.joining(",")));
    }
}
