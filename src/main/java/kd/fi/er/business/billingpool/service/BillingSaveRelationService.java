/*
 * Writes back the link between a source bill and its expense pool records for save and delete
 * operations. The constructor builds a SaveRelationInfo from the arguments. doWriteBack then loads
 * the matching pool records into it and runs BillingSaveStatusWriteBack on that shared object.
 * Finally it saves or deletes the records in one transaction, according to the needDelete map held
 * by SaveRelationInfo. validate only performs the load.
 */
package kd.fi.er.business.billingpool.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.writeback.BillingSaveStatusWriteBack;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;

import org.apache.commons.lang3.StringUtils;

public class BillingSaveRelationService {

	private static final Log log = LogFactory.getLog(BillingSaveRelationService.class);

	private static final String ENTITYNAME = "er_billingpool";
	private IBillingPoolDao billingDao;

	private BillingSaveRelationArgs args;
	private SaveRelationInfo saveRelationInfo;

	public BillingSaveRelationService(BillingSaveRelationArgs args) {
		this.args = args;
		initService();
	}

	private void initService() {
		saveRelationInfo = new SaveRelationInfo(args);
		billingDao = new BillingPoolDaoImpl(ENTITYNAME);
	}

	public void validate() {
		fillWriteOffInfo();
	}

	/**
	 * Loads only once: the records are cached in saveRelationInfo, so a second validate or
	 * doWriteBack call does not query again.
	 */
	private void fillWriteOffInfo() {
		if (this.saveRelationInfo.getDataEntity() == null) {

			// A record matches when one of its voucher entries points to the source bill tId, or
			// when its id is in billingIds.
			QFilter filter = new QFilter("voucherentity.relbillid", "=", args.gettId()); // 平台单据和单据 两者满足其中之一
			filter.or("id", "in", args.getBillingIds());
			DynamicObject[] billing = billingDao.query("id,invoiceno,billstatus,invoicecurrency,oribalanceamount," +
							"oriusedamount,totalamount,isexpensesync,ismutilreimburse,reasonfortransferout," +
							"inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill,relbilltype," +
							"voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid," +
							"relbills,issmallreim"
					, filter);
			saveRelationInfo.setDataEntity(billing);
		}
	}

	/**
	 * 执行回写
	 */
	public void doWriteBack() {

		validate();

		// The status write-back runs before the transaction opens; only the save and delete below
		// are inside it.
		executeWriteBack();

		try (TXHandle h = TX.required()) {
			try {

				Map<Boolean, Set<Long>> needDeleteMap = saveRelationInfo.getNeedDelete();
				DynamicObject[] dataEntities = (DynamicObject[]) saveRelationInfo.getDataEntity();

				// With an empty map, every loaded record is saved. Otherwise key false lists the
				// ids to keep and save, and key true lists the ids to delete; a loaded record in
				// neither set is not saved.
				if(needDeleteMap.isEmpty()){
					// 保存平台单据
					SaveServiceHelper.save(dataEntities);
				}else{
					Set<Long> saveIds = needDeleteMap.get(false);
					Set<Long> deleteIds = needDeleteMap.get(true);
					// 保留 平台单据
					if(saveIds != null && !saveIds.isEmpty()){
						DynamicObject[] saveObjs = Arrays.stream(dataEntities)
								.filter(dataEntity -> saveIds.contains(dataEntity.getLong("id"))).collect(Collectors.toSet())
								.toArray(new DynamicObject[saveIds.size()]);
						SaveServiceHelper.save(saveObjs);
					}

					// 删除 平台单据
					if(deleteIds != null && !deleteIds.isEmpty()){

						OperateOption operateOption = OperateOption.create();
						// Both options let the delete run without data permission and status
						// checks.
						operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
						operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
						OperationResult operationResult = OperationServiceHelper
								.executeOperate("delete", ENTITYNAME, deleteIds.toArray(), operateOption);

						if (!operationResult.isSuccess()) {
							List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
							// All error and validation messages are joined without a separator;
							// when that yields nothing, the result's own message is used.
							String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage())
									.collect(Collectors.joining());
							if (StringUtils.isEmpty(errorMsg)) {
								errorMsg = operationResult.getMessage();
							}
							throw new KDBizException(errorMsg);
						}
					}
				}

			} catch (Exception e) {
				// Any failure, including the delete error thrown above, rolls back the
				// transaction. It is rethrown as a KDBizException carrying the cause's text, or
				// the exception's own message when there is no cause.
				h.markRollback();
				log.error(e);
				throw new KDBizException(e.getCause() != null ? e.getCause().toString() : e.getMessage());
			}
		}
	}

	private void executeWriteBack() {
		new BillingSaveStatusWriteBack(this.saveRelationInfo).doWriteBack();
	}
}
