/*
 * Holds the per-record state of one write-off write-back: the arguments, the loaded expense pool
 * record, its amounts, and the amounts computed from earlier write-off history.
 * WriteOffBillingService fills it and hands the same object to WriteOffValidate, WriteOffWriteBack
 * and BillingStatusWriteBack. Afterwards the needDelete flag decides whether the service deletes
 * or saves the pool record. The forward flag, fixed in the constructor, steers how the service
 * computes the amounts and texts.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 回写事项实体,主要作为回写服务的数据载体,回写入参 {@link BillingWrtieBackArgs},校验逻辑需要
 * 此外用于和报销池 er_billingpool 提供解耦
 */
public class WriteOffBillingInfo {

	/**
	 * 删除标记,通过报销事项和实际核销金额置为true时需要删除此条记录
	 */
	private boolean needDelete = false;

	/**
	 * 报销池单据实体，用于字段设置
	 */
	private Object dataEntity;

	/**
	 * 回写入参
	 */
	private BillingWrtieBackArgs writeOffArgs;

	/**
	 * 是否同步费用
	 */
	private boolean expensesync;

	/**
	 * 费用币别
	 */
	private Long currency;
	/**
	 * 原票金额
	 */
	private BigDecimal totalAmt;

	/**
	 * 原票余额
	 */
	private BigDecimal balanceAmt;

	/**
	 * 实际报销
	 */
	private BigDecimal execAmount;

	/**
	 * 实际冲销
	 */
	private BigDecimal execOffsetAmount;

	/**
	 * Set to the argument's no-deduction reason on forward operations and to an empty string
	 * otherwise.
	 */
	private String nodeductionreason;

	/**
	 * 实际转出金额
	 */
	private BigDecimal execInOutAmount;
	/**
	 * 转出原因
	 */
	private String reasonfortransferout;
	/**
	 * 差额冲销
	 */
	private boolean offsetexpense;

	/**
	 * 是否已回写过mapKey,历史表修改字段作为key,本次累加作为value
	 */
	private Map<String, Object> extMap;
	/**
	 * 报销池参数配置
	 */
	private BillingPoolConfigModel configModel;

	/**
	 * 记录已经回写过得记录 er_billing_writeoff_rec
	 */
	private List<WriteOffBillingInfo> historyList;

	/**
	 * 是否正向回写
	 */
	private boolean forward;

	public boolean isNeedDelete() {
		return needDelete;
	}

	public void setNeedDelete(boolean needDelete) {
		this.needDelete = needDelete;
	}

	public BillingWrtieBackArgs getWriteOffArgs() {
		return writeOffArgs;
	}

	public boolean isExpensesync() {
		return expensesync;
	}

	public void setExpensesync(boolean expensesync) {
		this.expensesync = expensesync;
	}

	public boolean isOffsetexpense() {
		return offsetexpense;
	}

	public void setOffsetexpense(boolean offsetexpense) {
		this.offsetexpense = offsetexpense;
	}

	public boolean isForward() {
		return forward;
	}

	public void setWriteOffArgs(BillingWrtieBackArgs writeOffArgs) {
		this.writeOffArgs = writeOffArgs;
	}

	public void setTotalAmt(BigDecimal totalAmt) {
		this.totalAmt = totalAmt;
	}

	public void setBalanceAmt(BigDecimal balanceAmt) {
		this.balanceAmt = balanceAmt;
	}

	public void setExecAmount(BigDecimal execAmount) {
		this.execAmount = execAmount;
	}

	public void setHistoryList(List<WriteOffBillingInfo> historyList) {
		this.historyList = historyList;
	}

	/**
	 * 构造单据校验所需的实体
	 * @param writeOffArgs 入参
	 */
	public WriteOffBillingInfo(BillingWrtieBackArgs writeOffArgs) {
		this.writeOffArgs = writeOffArgs;

		// forward is true only for submit and audit; any other operate type, or null, makes it
		// false.
		ArrayList<String> forwardTypes = Lists.newArrayList("submit", "audit");
		this.forward = forwardTypes.contains(this.writeOffArgs.getOperateType());
	}

	public BigDecimal getTotalAmt() {
		return totalAmt;
	}

	public BigDecimal getBalanceAmt() {
		return balanceAmt;
	}

	/**
	 * Used amount is total minus balance, so 100 and 30 give 70; both must be filled first, or
	 * this throws NullPointerException.
	 */
	public BigDecimal getUsedAmt() {
		return totalAmt.subtract(balanceAmt);
	}

	/**
	 * Holds the result of calcExecAmount in WriteOffBillingService, not the raw argument amount;
	 * the raw amount stays in the arguments and goes to the history record separately.
	 */
	public BigDecimal getExecAmount() { return execAmount; }
	
	public Long getCurrency() {
		return currency;
	}
	
	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public BigDecimal getExecOffsetAmount() {
		return execOffsetAmount;
	}

	public void setExecOffsetAmount(BigDecimal execOffsetAmount) {
		this.execOffsetAmount = execOffsetAmount;
	}

	public String getNodeductionreason() {
		return nodeductionreason;
	}

	public void setNodeductionreason(String nodeductionreason) {
		this.nodeductionreason = nodeductionreason;
	}

	public BigDecimal getExecInOutAmount() {
		return execInOutAmount;
	}

	public void setExecInOutAmount(BigDecimal execinOutAmount) {
		execInOutAmount = execinOutAmount;
	}

	public String getReasonfortransferout() {
		return reasonfortransferout;
	}

	public void setReasonfortransferout(String reasonfortransferout) {
		this.reasonfortransferout = reasonfortransferout;
	}

	public Map<String, Object> getExtMap() {
		return extMap;
	}

	public void setExtMap(Map<String, Object> extMap) {
		this.extMap = extMap;
	}

	public List<WriteOffBillingInfo> getHistoryList() {
		return historyList;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	/**
	 * Holds the DynamicObject loaded by WriteOffBillingService; it is saved back as it stands when
	 * needDelete stays false.
	 */
	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}

	public BillingPoolConfigModel getConfigModel() {
		return configModel;
	}

	public void setConfigModel(BillingPoolConfigModel configModel) {
		this.configModel = configModel;
	}
}
