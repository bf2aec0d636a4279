/*
 * Rejects a write-off amount that would push an invoice's available balance out of range, raising
 * a KDBizException that names the invoice from the data entity's "invoiceno" field. doValidate
 * reads all its inputs from the WriteOffBillingInfo given to the constructor, and it checks only
 * when that info's data entity is a DynamicObject. A currency mismatch between the info and its
 * write-off args is only logged. The excess-reimbursement flag in the args turns off both range
 * checks.
 */
package kd.fi.er.business.billingpool.validate;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

public class BillingConfigValidate implements IBillingValidate {
    private static Log logger = LogFactory.getLog(BillingConfigValidate.class);

    private WriteOffBillingInfo writeOffInfo;

    public BillingConfigValidate(WriteOffBillingInfo writeOffInfo){
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doValidate() {
        // Any other type, including null, falls through with no check at all.
        Object dataEntity = writeOffInfo.getDataEntity();
        if (dataEntity instanceof DynamicObject){
            //本币金额就不再进行参数校验了，直接走下面的报销金额和可用金额的校验
            if (!Objects.equals(writeOffInfo.getCurrency(), writeOffInfo.getWriteOffArgs().getCurrency())){
                logger.info("writeOffInfo.getCurrency(): {}, writeOffInfo.getWriteOffArgs().getCurrency():{}", writeOffInfo.getCurrency(), writeOffInfo.getWriteOffArgs().getCurrency());
            }
            BigDecimal balanceAmt = writeOffInfo.getBalanceAmt();
            BigDecimal execAmount = writeOffInfo.getExecAmount();
            // The range depends on direction. Forward example: balance 20 and exec -50 give -30 <
            // 0, so it throws. Reverse example: balance 80, exec -30 and total 100 give 80 + 30 =
            // 110 > 100, so it throws.
            if (writeOffInfo.isForward()) {
                //正向执行，校验可用 + 报销金额，不能小于0，即不能出现负数
                if (!writeOffInfo.getWriteOffArgs().isExcessreim() && balanceAmt.add(execAmount).compareTo(BigDecimal.ZERO) < 0) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额", "billingpool_validate", "fi-er-business",
                            ((DynamicObject) dataEntity).get("invoiceno")));
                }
            } else {
                //反向执行，可用 + 报销金额 > 开票总金额不允许，即报销金额为负数加上可用金额大于开票总金额不允许
                BigDecimal totalAmt = writeOffInfo.getTotalAmt();
                if (!writeOffInfo.getWriteOffArgs().isExcessreim() && balanceAmt.add(execAmount.negate()).compareTo(totalAmt) > 0) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额", "billingpool_validate", "fi-er-business",
                            ((DynamicObject) dataEntity).get("invoiceno")));
                }
            }
        }
    }
}
