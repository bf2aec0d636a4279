/*
 * Validates one invoice write-off before it runs. It first rejects a zero reimbursement amount
 * from the write-off args, then applies the same balance range checks as BillingConfigValidate.
 * Data comes from the WriteOffBillingInfo given to the constructor, and nothing is checked unless
 * its data entity is a DynamicObject. Failures raise a KDBizException naming the invoice number.
 * The excess-reimbursement flag skips the range checks but not the zero check.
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

public class WriteOffValidate implements IBillingValidate {
    private static Log logger = LogFactory.getLog(WriteOffValidate.class);

    private WriteOffBillingInfo writeOffInfo;

    public WriteOffValidate(WriteOffBillingInfo writeOffInfo){
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doValidate() {
        Object dataEntity = writeOffInfo.getDataEntity();
        if (dataEntity instanceof DynamicObject){
            //本币金额就不再进行参数校验了，直接走下面的报销金额和可用金额的校验
            if (!Objects.equals(writeOffInfo.getCurrency(), writeOffInfo.getWriteOffArgs().getCurrency())){
                logger.info("writeOffInfo.getCurrency(): {}, writeOffInfo.getWriteOffArgs().getCurrency():{}", writeOffInfo.getCurrency(), writeOffInfo.getWriteOffArgs().getCurrency());
            }
            // compareTo ignores scale, so 0.00 is rejected just like 0. This check runs before the
            // range checks, so a zero amount is reported as missing even when excess reimbursement
            // is allowed.
            if (BigDecimal.ZERO.compareTo(writeOffInfo.getWriteOffArgs().getPoolreimburseamount()) == 0) {
                throw new KDBizException(ResManager.loadKDString("发票(%s)请填写本次报销金额", "billingpool_amountzerovalidate", "fi-er-business",
                        ((DynamicObject) dataEntity).get("invoiceno")));
            }
            BigDecimal balanceAmt = writeOffInfo.getBalanceAmt();
            BigDecimal execAmount = writeOffInfo.getExecAmount();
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
                // Reverse runs add the negated exec amount back to the balance and refuse a result
                // above the invoice total. For example, balance 90, exec -20 and total 100 give
                // 110, which throws.
                if (!writeOffInfo.getWriteOffArgs().isExcessreim() && balanceAmt.add(execAmount.negate()).compareTo(totalAmt) > 0) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额", "billingpool_validate", "fi-er-business",
                            ((DynamicObject) dataEntity).get("invoiceno")));
                }
            }
        }
    }
}
