/*
 * Writes back one write-off argument to its expense pool record and records the write in the
 * history entity. validate loads the record, its earlier history and the pool configuration into a
 * WriteOffBillingInfo, then runs WriteOffValidate on it. doWriteBack calls validate and runs
 * WriteOffWriteBack and BillingStatusWriteBack on the same info object. It then saves a new
 * history record and either deletes or saves the pool record in one transaction. The amounts
 * written to history build on the sum of earlier history records, so each write depends on the
 * ones before it.
 */
package kd.fi.er.business.billingpool.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.billingpool.validate.WriteOffValidate;
import kd.fi.er.business.billingpool.writeback.BillingStatusWriteBack;
import kd.fi.er.business.billingpool.writeback.WriteOffWriteBack;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销池回写服务
 */
public final class WriteOffBillingService {

	private static final String ENTITYNAME = "er_billingpool";

	private IBillingPoolDao billingDao;

	private BillingWrtieBackArgs writeOffArgs;

	private WriteOffBillingInfo writeOffInfo;

	public WriteOffBillingService(BillingWrtieBackArgs writeOffArgs) {
		this.writeOffArgs = writeOffArgs;
		initService();
	}

	private void initService() {
		writeOffInfo = new WriteOffBillingInfo(writeOffArgs);
		billingDao = new BillingPoolDaoImpl(ENTITYNAME);
	}

	public void validate() {
		// 校验入参数据
		fillWriteOffInfo();
		new WriteOffValidate(writeOffInfo).doValidate();
	}


	/**
	 * 回写方式 提供 累加/累减/覆盖
	 */
	enum WriteBackType {
		/**
		 * 累加
		 */
		Add(0),
		/**
		 * 累减
		 */
		Lessen(1),
		/**
		 * 覆盖
		 */
		Cover(2);

		int value;

		WriteBackType(int value) {
			this.value = value;
		}
	}

	/**
	 * 填充回写所需参数
	 */
	private void fillWriteOffInfo() {
		// The null total acts as a loaded marker, so repeated validate calls query only once.
		if (this.writeOffInfo.getTotalAmt() == null) {

			// 查询历史核销记录
			List<DynamicObject> histroyRecord = getHistroyRecord(writeOffArgs.getBillingid(), writeOffArgs.gettEntryid());

			// 计算实际核销
			writeOffInfo.setExecAmount(calcExecAmount(histroyRecord, writeOffArgs.getPoolreimburseamount(), "execAmount", WriteBackType.Lessen));
			// The reimbursed amount uses Lessen, while transfer-out and offset use Add;
			// calcExecAmount shows the resulting values.
			writeOffInfo.setExecInOutAmount(calcExecAmount(histroyRecord, writeOffArgs.getInoutamount(), "execinoutamount", WriteBackType.Add));
			writeOffInfo.setExecOffsetAmount(calcExecAmount(histroyRecord, writeOffArgs.getOffsetamount(), "execoffsetamount", WriteBackType.Add));

			// 计算文本类型等 仅在正向时回写
			writeOffInfo.setReasonfortransferout(calcStr(writeOffArgs.getReasonfortransferout(), WriteBackType.Cover));
			writeOffInfo.setNodeductionreason(calcStr(writeOffArgs.getNodeductionreason(), WriteBackType.Cover));
			writeOffInfo.setOffsetexpense(writeOffArgs.isOffset_invoice());

			// Only the first configuration returned for the accounting org is kept; when there is
			// none, configModel stays null.
			List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(writeOffArgs.getAccountOrg());

			if (!billingPoolConfigModels.isEmpty()) {
				writeOffInfo.setConfigModel(billingPoolConfigModels.get(0));
			}

			// 报销池单据
			String selectProperties = "invoiceno,billstatus,invoicecurrency,oribalanceamount," +
					"oriusedamount,totalamount,isexpensesync,ismutilreimburse,reasonfortransferout," +
					"inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill,relbilltype," +
					"voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid,voucherentity.entityid," +
					"relbills,issmallreim,nodeductionreason";

			// 先查主表基础信息,再进入字段设置服务校验
			DynamicObject billing = billingDao.queryOne(selectProperties, writeOffArgs.getBillingid());
			// A missing pool record stops validation before any write-back or save.
			if (billing == null) {
				throw new KDBizException("billingid not found");
			}
			this.writeOffInfo.setDataEntity(billing);
			this.writeOffInfo.setExpensesync(billing.getBoolean("isexpensesync"));
			this.writeOffInfo.setTotalAmt(billing.getBigDecimal("totalamount"));
			this.writeOffInfo.setBalanceAmt(billing.getBigDecimal("oribalanceamount"));
			this.writeOffInfo.setCurrency(ErCommonUtils.getPk(billing.get("invoicecurrency")));
		}
	}

	/**
	 * Returns the argument text on forward operations and an empty string otherwise, so a reverse
	 * write clears the field; the write-back type does not change the result.
	 */
	private String calcStr(String text, WriteBackType writeBackType) {
		if (writeOffInfo.isForward()) {
			return text;
		}
		return "";
	}

	private BigDecimal calcExecAmount(List<DynamicObject> histroyRecord,
									  BigDecimal amount, String execAmountField, WriteBackType writeBackType) {
		BigDecimal execAmt = null;

		// Sums the given field over all history records, giving zero when there are none.
		BigDecimal hasExcAmount = histroyRecord.stream()
				.map(v -> v.getBigDecimal(execAmountField))
				.reduce(BigDecimal::add)
				.orElse(BigDecimal.ZERO);

		// The history sum is negated for both types. A forward Lessen then subtracts the amount,
		// and a forward Add adds it; a reverse write returns just the negated sum. For example,
		// with history 30 and 20 and amount 10, forward Lessen gives -60, forward Add gives -40,
		// and reverse gives -50; any other type returns null.
		if (WriteBackType.Lessen == writeBackType) {
			hasExcAmount = hasExcAmount.negate();
			if (writeOffInfo.isForward()) {
				execAmt = hasExcAmount.subtract(amount);
			} else {
				execAmt = hasExcAmount;
			}
		} else if (WriteBackType.Add == writeBackType) {
			hasExcAmount = hasExcAmount.negate();
			if (writeOffInfo.isForward()) {
				execAmt = hasExcAmount.add(amount);
			} else {
				execAmt = hasExcAmount;
			}
		}
		return execAmt;
	}

	/**
	 * 执行回写
	 */
	public void doWriteBack() {
		// 校验回写参数
		validate();

		// 执行回写逻辑
		executeWriteBack();

		// The history record is built before the transaction, from the arguments and the amounts
		// computed in validate.
		DynamicObject record = buildRecord();

		// The history insert and the pool record delete or save commit or roll back together.
		try (TXHandle h = TX.required()) {
			try {
				// 保存状态,执行流程时回滚事物
				SaveServiceHelper.save(new DynamicObject[]{record});

				// needDelete is read after the write-back classes have run on writeOffInfo, so
				// their outcome decides between delete and save.
				if (writeOffInfo.isNeedDelete()) {
					OperateOption operateOption = OperateOption.create();
					// The delete skips data permission and status checks; its error messages are
					// joined, falling back to the result message when empty.
					operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
					operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
					OperationResult deleteResult = OperationServiceHelper
							.executeOperate("delete", ENTITYNAME, new Object[] {writeOffInfo.getWriteOffArgs().getBillingid()}, operateOption);
					if (!deleteResult.isSuccess()) {
						List<IOperateInfo> allErrorOrValidateInfo = deleteResult.getAllErrorOrValidateInfo();
						String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage())
								.collect(Collectors.joining());
						if (StringUtils.isEmpty(errorMsg)) {
							errorMsg = deleteResult.getMessage();
						}
						throw new KDBizException(errorMsg);
					}
				} else {
					// 保存报销池基础信息
					SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) writeOffInfo.getDataEntity()});
				}

			} catch (Exception e) {
				// Marks the rollback and rethrows the original exception unchanged.
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 创建回写历史记录
	 */
	private DynamicObject buildRecord() {
		// Argument values are stored as sent, next to the exec amounts computed from history; the
		// next write-back on the same record and entry reads these exec fields back in
		// calcExecAmount.
		DynamicObject writeOffRecord = BusinessDataServiceHelper.newDynamicObject("er_billing_writeoff_rec");
		writeOffRecord.set("billingid", writeOffInfo.getWriteOffArgs().getBillingid());
		writeOffRecord.set("tEntryid", this.writeOffInfo.getWriteOffArgs().gettEntryid());
		writeOffRecord.set("tid", this.writeOffInfo.getWriteOffArgs().getTid());
		writeOffRecord.set("entitytype", this.writeOffInfo.getWriteOffArgs().getEntityType());
		writeOffRecord.set("operateType", this.writeOffInfo.getWriteOffArgs().getOperateType());
		writeOffRecord.set("creator", this.writeOffInfo.getWriteOffArgs().getCreator());
		writeOffRecord.set("billno", this.writeOffInfo.getWriteOffArgs().getBillno());
		writeOffRecord.set("currency", this.writeOffInfo.getWriteOffArgs().getCurrency());
		writeOffRecord.set("poolReimburseAmount", this.writeOffInfo.getWriteOffArgs().getPoolreimburseamount()); // 回写时的字段值
		writeOffRecord.set("inoutAmount", this.writeOffInfo.getWriteOffArgs().getInoutamount());// 回写时的字段值
		writeOffRecord.set("offsetAmount", this.writeOffInfo.getWriteOffArgs().getOffsetamount());// 回写时的字段值
		writeOffRecord.set("reasonForTransferout", this.writeOffInfo.getWriteOffArgs().getReasonfortransferout());// 回写时的字段值
		writeOffRecord.set("execAmount", this.writeOffInfo.getExecAmount());// 经过回写得出的字段值
		writeOffRecord.set("execinoutamount", this.writeOffInfo.getExecInOutAmount());// 经过回写得出的字段值
		writeOffRecord.set("execoffsetamount", this.writeOffInfo.getExecOffsetAmount());// 经过回写得出的字段值

		return writeOffRecord;
	}

	/**
	 * 获取历史核销记录
	 */
	private List<DynamicObject> getHistroyRecord(Long billingid, Long tentryid) {
		return billingDao.queryHistoryWriteOffRecord(billingid, tentryid);
	}

	/**
	 * 设置BillingPoolDao
	 */
	protected void setBillingDao(IBillingPoolDao billingDao) {
		this.billingDao = billingDao;
	}

	private void executeWriteBack() {
		new WriteOffWriteBack(this.writeOffInfo).doWriteBack();
		// WriteOffWriteBack runs before BillingStatusWriteBack on the same info object, and both
		// run outside the transaction opened in doWriteBack.
		new BillingStatusWriteBack(this.writeOffInfo).doWriteBack();
	}
}
