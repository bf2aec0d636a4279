/*
 * Keeps each loaded billing-pool entry's "voucherentity" rows in step with one saved document,
 * whose id is tId in the SaveRelationArgs. Forward runs link the document to pool entries whose
 * primary key is in billingIds, unlink it from the rest, then call calcRelBills. Reverse runs
 * unlink it from every entry and sort each entry id into the needDelete map held by
 * SaveRelationInfo. Rows are only changed in memory; no save happens here.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.service.SaveRelationInfo;

public class BillingSaveStatusWriteBack implements IBillingWriteBack {

    private static final Log log = LogFactory.getLog(BillingSaveStatusWriteBack.class);

    private SaveRelationInfo saveRelationInfo;

    public BillingSaveStatusWriteBack(SaveRelationInfo saveRelationInfo){
        this.saveRelationInfo = saveRelationInfo;
    }

    @Override
    public void doWriteBack() {
        // The cast requires getDataEntity to hold a DynamicObject array or null.
        DynamicObject[] dataEntity = (DynamicObject[]) saveRelationInfo.getDataEntity();
        List<Long> billingIds = saveRelationInfo.getSaveRelationArgs().getBillingIds();
        // The work goes ahead when entities were loaded and either they or billingIds are non-empty.
        if (dataEntity != null && (dataEntity.length != 0 || !billingIds.isEmpty())) {
            Long tId = saveRelationInfo.getSaveRelationArgs().gettId();
            if (saveRelationInfo.isForward()) {
                for (DynamicObject billingPool : dataEntity) {
                    DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                    // Only the first row linked to tId is removed. The break also ends the loop
                    // right after remove shifts the later rows down an index.
                    if (!billingIds.contains(billingPool.getPkValue())) {
                        for (int index = 0; index < voucherEntity.size(); index++) {
                            DynamicObject relation = voucherEntity.get(index);
                            Long relBillId = relation.getLong("relbillid");
                            if (tId.compareTo(relBillId) == 0) {
                                voucherEntity.remove(index);
                                break;
                            }
                        }
                    } else {
                        // An entry already linked to tId keeps its row, so repeated saves add no
                        // duplicates.
                        boolean hasRelation = voucherEntity.stream().anyMatch(voucher -> {
                            return tId == voucher.getLong("relbillid");
                        });
                        if (!hasRelation) {
                            addRelation(voucherEntity);
                        }
                    }

                    calcRelBills(billingPool, voucherEntity);
                }
            } else {
                for (DynamicObject billingPool : dataEntity) {
                    DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                    for (int index = 0; index < voucherEntity.size(); ++index) {
                        DynamicObject relation = voucherEntity.get(index);
                        Long relBillId = relation.getLong("relbillid");
                        if (tId.compareTo(relBillId) == 0) {
                            voucherEntity.remove(index);
                            break;
                        }
                    }

                    // For example, an expense-synced entry with id 42 whose last row was just
                    // removed goes into the set under key true. An entry that still has rows, is
                    // not synced or has id 0 goes under false.
                    long id = billingPool.getLong("id");
                    boolean needDelete = false;
                    if (voucherEntity == null || voucherEntity.isEmpty()) {
                        boolean isExpenseSync = billingPool.getBoolean("isexpensesync");
                        if (isExpenseSync && id != 0L) {
                            needDelete = true;
                        }
                    }

                    // Each key's set is created on first use, so ids from all entries in this loop
                    // collect in the map held by saveRelationInfo.
                    Map<Boolean, Set<Long>> needDeleteMap = saveRelationInfo.getNeedDelete();
                    Set<Long> poolIds = needDeleteMap.get(needDelete);
                    if (poolIds == null) {
                        poolIds = new HashSet<>();
                        needDeleteMap.put(needDelete, poolIds);
                    }

                    poolIds.add(id);
                }
            }

        } else {
            log.info("the billing database hasn't this bill data");
        }
    }

    /**
     * Builds the new link row from tId, its entry id, the entity type and the bill number in the
     * save args.
     */
    private void addRelation(DynamicObjectCollection voucherEntity) {
        DynamicObject addNew = voucherEntity.addNew();
        addNew.set("relbillid", saveRelationInfo.getSaveRelationArgs().gettId());
        addNew.set("relentryid", saveRelationInfo.getSaveRelationArgs().gettEntryId());
        addNew.set("entityid", saveRelationInfo.getSaveRelationArgs().getEntityType());
        addNew.set("relbills", saveRelationInfo.getSaveRelationArgs().getBillNo());
    }


}
