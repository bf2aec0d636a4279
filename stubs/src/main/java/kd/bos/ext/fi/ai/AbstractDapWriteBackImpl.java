// Stand-in for the voucher engine's write-back base: sets each bill's voucher-status column (plus the
// columns the hooks add) through SQL on the bill's table.
package kd.bos.ext.fi.ai;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDapWriteBackImpl {
	public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
		String table = EntityMetadataCache.getDataEntityType(billEntityNumber).getAlias();
		boolean delete = VoucherOperation.Delete == operation;
		for (Long billId : billToVch.keySet()) {
			Map<String, Object> fieldValues = new LinkedHashMap<>();
			fieldValues.put(getVchStatusField(), delete ? getVchDisableStatus() : getVchEnableStatus());
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntityNumber);
			if (delete) {
				handleDeleteField(fieldValues, bill, billId);
			} else {
				handleCreateField(fieldValues, bill, billId);
			}
			fieldValues.forEach((column, value) -> DB.execute(getDBRoute(),
					"update " + table + " set " + column + " = ? where fid = ?", new Object[] {value, billId}));
		}
	}

	protected abstract String getVchStatusField();

	protected abstract Object getVchEnableStatus();

	protected abstract Object getVchDisableStatus();

	protected abstract DBRoute getDBRoute();

	protected abstract void handleDeleteField(Map<String, Object> fieldValues, DynamicObject bill, long billId);

	protected abstract void handleCreateField(Map<String, Object> fieldValues, DynamicObject bill, long billId);
}
