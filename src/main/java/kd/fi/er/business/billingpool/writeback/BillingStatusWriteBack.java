/*
 * Writes back a pool invoice's "billstatus" and its "voucherentity" link rows after one write-off
 * step described by a WriteOffBillingInfo. Forward runs set the status from the operation type,
 * then upsert the link for the write-off args' tid in updateRelation. Reverse runs look at the
 * distinct linked ids: they either mark the invoice for deletion through setNeedDelete, or set a
 * status and drop the link on invalid. Both helpers end with calcRelBills on the changed
 * collection.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

public class BillingStatusWriteBack implements IBillingWriteBack {

    private WriteOffBillingInfo writeOffInfo = null;

    public BillingStatusWriteBack(WriteOffBillingInfo writeOffInfo){
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doWriteBack() {
        if (writeOffInfo.isForward()){
            DynamicObject dataEntity = (DynamicObject) writeOffInfo.getDataEntity();
            // Boolean.TRUE.equals treats a null expense-sync flag as false. Operation types other
            // than submit and audit leave the status unchanged but still update the relation.
            if ("submit".equals(writeOffInfo.getWriteOffArgs().getOperateType()) && !Boolean.TRUE.equals(writeOffInfo.isExpensesync())){
                dataEntity.set("billstatus", "J");
            }else if("audit".equals(writeOffInfo.getWriteOffArgs().getOperateType())){
                //分批核销的情况，需要校验是否核销完毕
                if (writeOffInfo.getWriteOffArgs().isMutilreimburse() && writeOffInfo.getUsedAmt().compareTo(writeOffInfo.getTotalAmt()) != 0){
                    //审批通过时，如果不是一次核销完成，则状态变为处理中
                    dataEntity.set("billstatus", "J");
                }else {
                    dataEntity.set("billstatus", "K");
                }
            }
            updateRelation(dataEntity);
        } else {
            DynamicObject dataEntity = (DynamicObject) writeOffInfo.getDataEntity();
            DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
            // Collecting into a set counts distinct documents, so two rows for the same tid count
            // once. Rows for tid only give size 1, which, when synced, triggers deletion instead
            // of a status change.
            Set<Long> relBills = voucherentity.stream().map(v -> v.getLong("relbillid")).collect(Collectors.toSet());
            if (Boolean.TRUE.equals(writeOffInfo.isExpensesync())){
                if (relBills.size() == 1 && relBills.contains(writeOffInfo.getWriteOffArgs().getTid())){
                    //清除发票池数据
                    writeOffInfo.setNeedDelete(true);
                }else {
                    //明细数据需要更新
                    if ("invalid".equals(writeOffInfo.getWriteOffArgs().getOperateType())) {
                        removeRelation(dataEntity);
                    }
                    dataEntity.set("billstatus", "J");
                }
            }else {
                //未同步费用，且关联了多张单据，则变为处理中
                if (relBills.size() > 1){
                    dataEntity.set("billstatus", "J");
                }else {
                    // One linked document, or none, returns the invoice to status E.
                    dataEntity.set("billstatus", "E");
                }
            }
        }
    }

    private void updateRelation(DynamicObject dataEntity){
        //获取单据明细数据和关联信息
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        boolean exist = false;
        // After the break, voucherInfos holds the matching row, which the else branch updates.
        // Without a match it ends as the last row, but it is not used.
        DynamicObject voucherInfos = null;
        while (iterator.hasNext()) {
            voucherInfos = iterator.next();
            //如果关联单据的id和此时操作的单据id相等，则此关联的id已经存在
            if (writeOffInfo.getWriteOffArgs().getTid().equals(voucherInfos.getLong("relbillid"))) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            DynamicObject addNew = voucherentity.addNew();
            addNew.set("relbillid", writeOffInfo.getWriteOffArgs().getTid());
            addNew.set("relentryid", writeOffInfo.getWriteOffArgs().gettEntryid());
            addNew.set("entityid", writeOffInfo.getWriteOffArgs().getEntityType());
            addNew.set("relbills", writeOffInfo.getWriteOffArgs().getBillno());
            //报销单是否使用小额报销标识，正向执行时增加对此标识的维护
            addNew.set("issmallreim", writeOffInfo.getWriteOffArgs().isSmallReimburse());
        } else {
            //关联关系已存在，更新是否小额报销标识
            voucherInfos.set("issmallreim", writeOffInfo.getWriteOffArgs().isSmallReimburse());
        }
        calcRelBills(dataEntity, voucherentity);
    }

    private void removeRelation(DynamicObject dataEntity){
        //获取单据明细数据和关联信息
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject voucherInfos = iterator.next();
            //如果删除单据的id和明细关联单据的id相等则移除
            if (writeOffInfo.getWriteOffArgs().getTid().equals(voucherInfos.getLong("relbillid"))) {
                //报销单作废时，删除关联关系
                iterator.remove();
            }
        }
        calcRelBills(dataEntity, voucherentity);
    }

}
