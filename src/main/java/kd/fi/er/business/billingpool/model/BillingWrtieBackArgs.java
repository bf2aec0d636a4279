/*
 * Serializable argument bean for one pool write-back. It links one row of an expense bill to one
 * pool record and carries the operation, amounts, reason texts and flags that the write-back
 * needs. The amount fields start at zero. checkValid is the only logic: it rejects args that lack
 * a bill id, a pool record id or an operation type.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 报销池回写入参：一张报销单的一行关联一条报销池记录（跨服务传递）
 */
public class BillingWrtieBackArgs implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 报销单id
	 */
	private Long tid;
	/**
	 * 报销池记录id
	 */
	private Long billingid;
	/**
	 * 报销单分录id
	 */
	private Long tEntryid;
	/**
	 * 报销单操作：submit/audit 为正向，save/delete 维护关联，其余为反向
	 */
	private String operateType;
	/**
	 * Bill number, carried as given; checkValid does not require it.
	 */
	private String billno;
	/**
	 * 报销单实体标识
	 */
	private String entityType;
	private Integer seq;
	/**
	 * 本次报销金额、转出金额、冲销金额，未填时为0
	 */
	private BigDecimal poolreimburseamount = BigDecimal.ZERO;
	private BigDecimal inoutamount = BigDecimal.ZERO;
	private BigDecimal offsetamount = BigDecimal.ZERO;
	/**
	 * Free-text reasons for transfer-out and for no deduction; unlike the amounts, they default to
	 * null.
	 */
	private String reasonfortransferout;
	private String nodeductionreason;
	/**
	 * 差额冲销
	 */
	private boolean offset_invoice;
	/**
	 * 核算组织
	 */
	private Long accountOrg;
	private Long creator;
	/**
	 * 报销币别
	 */
	private Long currency;
	/**
	 * 允许超额报销
	 */
	private boolean excessreim;
	/**
	 * 分批报销
	 */
	private boolean mutilreimburse;
	/**
	 * 小额报销
	 */
	private boolean smallReimburse;

	/**
	 * 校验入参：报销单、报销池记录和操作类型必填
	 */
	public void checkValid() {
		// The checks run in a fixed order, so only the first missing field is named: args with tid
		// 0 and no operateType report tid. Zero counts as missing for both ids, and an empty
		// string counts as missing for operateType. A string of spaces passes.
		String missing = tid == null || tid == 0L ? "tid"
				: billingid == null || billingid == 0L ? "billingid"
				: operateType == null || operateType.isEmpty() ? "operateType" : null;
		if (missing != null) {
			// ResManager loads the message and fills the name of the missing field into its %s
			// placeholder; KDBizException raises it as a business error to the caller.
			throw new KDBizException(ResManager.loadKDString("报销池回写参数(%s)不能为空", "billingpool_argsvalidate", "fi-er-business", missing));
		}
	}

	public Long getTid() { return tid; }
	public void setTid(Long tid) { this.tid = tid; }
	public Long getBillingid() { return billingid; }
	public void setBillingid(Long billingid) { this.billingid = billingid; }
	public Long gettEntryid() { return tEntryid; }
	public void settEntryid(Long tEntryid) { this.tEntryid = tEntryid; }
	public String getOperateType() { return operateType; }
	public void setOperateType(String operateType) { this.operateType = operateType; }
	public String getBillno() { return billno; }
	public void setBillno(String billno) { this.billno = billno; }
	public String getEntityType() { return entityType; }
	public void setEntityType(String entityType) { this.entityType = entityType; }
	public Integer getSeq() { return seq; }
	public void setSeq(Integer seq) { this.seq = seq; }
	public BigDecimal getPoolreimburseamount() { return poolreimburseamount; }
	/**
	 * The amount setters accept null, which replaces the zero default, so a reader can still get a
	 * null amount.
	 */
	public void setPoolreimburseamount(BigDecimal poolreimburseamount) { this.poolreimburseamount = poolreimburseamount; }
	public BigDecimal getInoutamount() { return inoutamount; }
	public void setInoutamount(BigDecimal inoutamount) { this.inoutamount = inoutamount; }
	public BigDecimal getOffsetamount() { return offsetamount; }
	public void setOffsetamount(BigDecimal offsetamount) { this.offsetamount = offsetamount; }
	public String getReasonfortransferout() { return reasonfortransferout; }
	public void setReasonfortransferout(String reasonfortransferout) { this.reasonfortransferout = reasonfortransferout; }
	public String getNodeductionreason() { return nodeductionreason; }
	public void setNodeductionreason(String nodeductionreason) { this.nodeductionreason = nodeductionreason; }
	/**
	 * Plain boolean, so it stays false unless it is set.
	 */
	public boolean isOffset_invoice() { return offset_invoice; }
	public void setOffset_invoice(boolean offset_invoice) { this.offset_invoice = offset_invoice; }
	public Long getAccountOrg() { return accountOrg; }
	public void setAccountOrg(Long accountOrg) { this.accountOrg = accountOrg; }
	public Long getCreator() { return creator; }
	public void setCreator(Long creator) { this.creator = creator; }
	public Long getCurrency() { return currency; }
	public void setCurrency(Long currency) { this.currency = currency; }
	public boolean isExcessreim() { return excessreim; }
	public void setExcessreim(boolean excessreim) { this.excessreim = excessreim; }
	public boolean isMutilreimburse() { return mutilreimburse; }
	public void setMutilreimburse(boolean mutilreimburse) { this.mutilreimburse = mutilreimburse; }
	public boolean isSmallReimburse() { return smallReimburse; }
	public void setSmallReimburse(boolean smallReimburse) { this.smallReimburse = smallReimburse; }
}
