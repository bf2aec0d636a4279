/*
 * Carries the state of one save-relation write-back between BillingSaveRelationService and
 * BillingSaveStatusWriteBack: the arguments, the loaded pool records, and a map of record ids
 * split into keep (false) and delete (true).
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class SaveRelationInfo {
	private Object dataEntity;
	/**
	 * Created empty and returned by reference, so callers fill it in place.
	 */
	private Map<Boolean ,Set<Long>> needDelete =new HashMap<>();
	private BillingSaveRelationArgs saveRelationArgs;
	private boolean forward;


	/**
	 * 构造单据校验所需的实体
	 * @param saveRelationArgs 入参
	 */
	public SaveRelationInfo(BillingSaveRelationArgs saveRelationArgs) {
		this.saveRelationArgs = saveRelationArgs;

		ArrayList<String> forwardTypes = Lists.newArrayList("save");
		// forward is true only for operate type save; delete, any other type or null gives false.
		this.forward = forwardTypes.contains(this.saveRelationArgs.getOperateType());
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}

	public BillingSaveRelationArgs getSaveRelationArgs() {
		return saveRelationArgs;
	}

	public boolean isForward() {
		return forward;
	}

	public Map<Boolean, Set<Long>> getNeedDelete() {
		return needDelete;
	}
}
