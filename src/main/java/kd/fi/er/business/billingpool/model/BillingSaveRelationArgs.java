/*
 * Carries the inputs used to keep pool-record links in step when an expense bill is saved or
 * deleted. These are the bill id, number, entity type, operation, entry id, row sequence and the
 * ids of the linked pool records. Every setter returns this, so callers can chain the calls into
 * one expression.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报销单保存/删除时维护报销池关联关系的入参
 */
public class BillingSaveRelationArgs implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long tId;
	private String billNo;
	private String entityType;
	private String operateType;
	private Long tEntryId;
	private Integer seq;
	/**
	 * 本次关联的报销池记录id
	 */
	private List<Long> billingIds = new ArrayList<>();

	public Long gettId() {
		return tId;
	}

	public BillingSaveRelationArgs settId(Long tId) {
		this.tId = tId;
		return this;
	}

	public String getBillNo() {
		return billNo;
	}

	public BillingSaveRelationArgs setBillNo(String billNo) {
		this.billNo = billNo;
		return this;
	}

	public String getEntityType() {
		return entityType;
	}

	public BillingSaveRelationArgs setEntityType(String entityType) {
		this.entityType = entityType;
		return this;
	}

	public String getOperateType() {
		return operateType;
	}

	public BillingSaveRelationArgs setOperateType(String operateType) {
		this.operateType = operateType;
		return this;
	}

	public Long gettEntryId() {
		return tEntryId;
	}

	public BillingSaveRelationArgs settEntryId(Long tEntryId) {
		this.tEntryId = tEntryId;
		return this;
	}

	public BillingSaveRelationArgs setSeq(Integer seq) {
		this.seq = seq;
		return this;
	}

	/**
	 * Returns the live list, so anything a caller adds to it changes these args.
	 */
	public List<Long> getBillingIds() {
		return billingIds;
	}

	/**
	 * Stores the given list itself and does not copy it, so passing null makes getBillingIds
	 * return null instead of the empty default.
	 */
	public BillingSaveRelationArgs setBillingIds(List<Long> billingIds) {
		this.billingIds = billingIds;
		return this;
	}
}
