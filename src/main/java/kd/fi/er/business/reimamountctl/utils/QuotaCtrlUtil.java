/*
 * Works out which department quota control applies to for an expense row.
 */
package kd.fi.er.business.reimamountctl.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 定额管控
 */
public class QuotaCtrlUtil {

    /**
     * 定额管控部门：按费用承担部门管控，没有承担部门时取单据的申请部门（org）；没有费用项目时不管控，为空
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expenseItem, DynamicObject costDept, IDataModel model) {
        if (expenseItem == null) {
            return null;
        }
        // The id comes from the cost department when there is one, else from the model's org
        // value, so a row with no cost department is controlled under the bill's org.
        return ErCommonUtils.getPk(costDept != null ? costDept : model.getValue("org"));
    }
}
