package kd.fi.er.business.billingpool.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

/**
 * Applies the computed write-off of WriteOffBillingInfo to the pool record. The exec amounts are
 * deltas over the history: execAmount is negative on forward (the balance goes down by the amount)
 * and undoes the earlier deltas on reverse; the in/out and offset deltas are added.
 */
public class WriteOffWriteBack implements IBillingWriteBack {

    private WriteOffBillingInfo writeOffInfo;

    public WriteOffWriteBack(WriteOffBillingInfo writeOffInfo){
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doWriteBack() {
        DynamicObject dataEntity = (DynamicObject) writeOffInfo.getDataEntity();
        // 余额 = 原余额 + 实际报销，已用 = 原票金额 - 余额；回写实体也记下新余额，供状态回写判断是否核销完毕
        writeOffInfo.setBalanceAmt(writeOffInfo.getBalanceAmt().add(writeOffInfo.getExecAmount()));
        dataEntity.set("oribalanceamount", writeOffInfo.getBalanceAmt());
        dataEntity.set("oriusedamount", writeOffInfo.getUsedAmt());
        dataEntity.set("inoutamount", dataEntity.getBigDecimal("inoutamount").add(writeOffInfo.getExecInOutAmount()));
        dataEntity.set("offsetamount", dataEntity.getBigDecimal("offsetamount").add(writeOffInfo.getExecOffsetAmount()));
        // 文本正向时为入参，反向时已清空
        dataEntity.set("reasonfortransferout", writeOffInfo.getReasonfortransferout());
        dataEntity.set("nodeductionreason", writeOffInfo.getNodeductionreason());
        dataEntity.set("offsetexpense", writeOffInfo.isOffsetexpense());
    }
}
