/*
 * Shared helpers for loading one record by id and for pushing a daily vehicle bill to a supplier.
 */
package kd.fi.er.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Suppliers;

/**
 * 费用公共服务
 */
public class CommonServiceHelper {

    /**
     * 按主键取一条资料，没有时为 null
     */
    public static DynamicObject getObjById(String entityNumber, Long id) {
        // Mind the argument order: loadSingle takes the id first and the entity number second.
        return BusinessDataServiceHelper.loadSingle(id, entityNumber);
    }

    /**
     * 日常用车单推送到服务商，syncstatus 1 提交 2 撤销
     */
    public static void dailyVehicleBillPush(long applierId, String billno, String billId, String supplier, String syncstatus) {
        // LinkedHashMap keeps the payload order applier, billno, syncstatus. billId must be
        // numeric text, because it is converted with Long.valueOf before sending.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("applier", applierId);
        info.put("billno", billno);
        info.put("syncstatus", syncstatus);
        // 与服务商服务器的交互由商旅集成引擎完成（此处交给替身）
        Suppliers.send(supplier, "dailyVehicleBillPush", "er_dailyvehiclebill", Long.valueOf(billId), info);
    }
}
