/*
 * Routes expense pool write-back and validation requests to the two services in this package.
 * execWriteOff groups the arguments by tid and uses the operate type of each group's first
 * argument to pick a service. Save and delete groups go as one batch to
 * BillingSaveRelationService. Every other group goes argument by argument to
 * WriteOffBillingService. execWriteOffValidate only validates each argument through
 * WriteOffBillingService, with no grouping and no writes of its own.
 */
package kd.fi.er.business.billingpool.api;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.BillingSaveRelationService;
import kd.fi.er.business.billingpool.service.WriteOffBillingService;

/**
 * 报销池 跨服务调用接口
 */
public class BillingPoolAPI {


	/**
	 * 执行回写
	 */
	public static void execWriteOff(List<BillingWrtieBackArgs> args) {
		// Grouping by tid gives one relation write per source bill. For example, args with tid 1
		// (billing 10 and 11, save) and tid 2 (audit) give one batch with billing ids [10, 11] for
		// tid 1 and one write-off for tid 2.
		Map<Long, List<BillingWrtieBackArgs>> args_groupId = args.stream().collect(Collectors.groupingBy(BillingWrtieBackArgs::getTid));
		Set<Map.Entry<Long, List<BillingWrtieBackArgs>>> entries = args_groupId.entrySet();
		for (Map.Entry<Long, List<BillingWrtieBackArgs>> entry :entries) {
			Long tId = entry.getKey();
			List<BillingWrtieBackArgs> billArgs = entry.getValue();

			if(tId == null || tId == 0L || billArgs == null || billArgs.isEmpty()){
				continue;
			}

			BillingWrtieBackArgs backArgs = billArgs.get(0);

			// Only the first argument's operate type, bill number, entity type, entry id and seq
			// are read; the other arguments of the group add only their billing ids.
			String operateType = backArgs.getOperateType();

			if("save".equals(operateType) || "delete".equals(operateType)){
				List<Long> billingIds = billArgs.stream().map(BillingWrtieBackArgs::getBillingid).collect(Collectors.toList());
				BillingSaveRelationArgs saveArgs = new BillingSaveRelationArgs();
				saveArgs.settId(backArgs.getTid())
						.setBillNo(backArgs.getBillno())
						.setEntityType(backArgs.getEntityType())
						.setOperateType(backArgs.getOperateType())
						.settEntryId(backArgs.gettEntryid())
						.setSeq(backArgs.getSeq())
						.setBillingIds(billingIds);
				BillingSaveRelationService saveRelationService = new BillingSaveRelationService(saveArgs);
				saveRelationService.doWriteBack();
			}else {
				WriteOffBillingService billingService = null;

				for (BillingWrtieBackArgs writeOffArg : billArgs) {
					writeOffArg.checkValid(); // 先校验入参
					// Each argument gets its own service, so each one loads its own pool record
					// and history; a failure stops the remaining arguments of the loop.
					billingService = new WriteOffBillingService(writeOffArg);
					billingService.doWriteBack();
				}
			}

		}
	}

	/**
	 * 执行校验
	 */
	public static void execWriteOffValidate(List<BillingWrtieBackArgs> args ) {
		WriteOffBillingService billingService = null;

		// Validation loads each pool record, its history and the pool configuration the same way a
		// write-back would, but saves nothing.
		for (BillingWrtieBackArgs writeOffArg : args) {

				writeOffArg.checkValid(); // 先校验入参
				billingService = new WriteOffBillingService(writeOffArg);
				billingService.validate();

		}

	}

}
