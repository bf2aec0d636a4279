// Stand-in for the platform's operation service: the "delete" operation removes the records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
		OperationResult result = new OperationResult();
		// Only delete works in this stub, and it removes rows directly, whereas the platform runs
		// any operation the entity defines, together with its validations and plug-ins.
		if ("delete".equals(operationKey)) {
			int n = DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", pks)});
			result.setSuccess(n == pks.length);
			if (n != pks.length) {
				result.setMessage("delete " + entity + ": " + (pks.length - n) + " record(s) not found");
			}
			return result;
		}
		result.setSuccess(false);
		result.setMessage("operation " + operationKey + " is not known to the stand-in host");
		return result;
	}
}
