/*
 * Reads per-supplier trip settings from a JSON configuration value keyed trip.supplier.<supplier>
 * and forwards calls and pushes to Suppliers. Each lookup reads and parses the configuration
 * again, so a change shows up on the next call. A missing value behaves as an empty object.
 */
package kd.fi.er.business.trip.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.ConfigurationUtil;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ActionLocalCache;
import standin.Suppliers;

/**
 * 商旅集成公共方法
 * <p>
 * 服务商配置取自参数 trip.supplier.&lt;服务商&gt;（service 标准服务名、enable 是否启用、appkey/appsecurity 接入信息、
 * plugins 已安装的服务插件）；与服务商服务器的交互由商旅集成引擎完成（此处交给替身 standin.Suppliers）。
 */
public class TripCommonUtil {

    private static JSONObject getSupplierConfig(String supplier) {
        String text = ConfigurationUtil.getString("trip.supplier." + supplier);
        // A missing key yields an empty JSONObject, so the getters below return null or false
        // instead of failing.
        return text == null ? new JSONObject() : JSON.parseObject(text);
    }

    /**
     * 服务商 -> 标准服务名
     */
    public static Map<String, Object> getStandtripname() {
        Map<String, Object> names = new LinkedHashMap<>();
        // Suppliers are visited in enum declaration order, which the LinkedHashMap keeps; those
        // with no service entry are skipped.
        for (Supplier supplier : Supplier.values()) {
            String service = getSupplierConfig(supplier.name()).getString("service");
            if (service != null) {
                names.put(supplier.name(), service);
            }
        }
        return names;
    }

    /**
     * 服务商是否启用
     */
    public static Boolean isEnbleServer(String supplier) {
        // fastjson's getBooleanValue gives false when enable is absent.
        return getSupplierConfig(supplier).getBooleanValue("enable");
    }

    /**
     * 服务商接入信息（appkey、appsecurity 等），未配置时为空
     */
    public static Map<String, String> getTripServiceInfo(String supplier) {
        Map<String, String> info = new HashMap<>();
        // Each value is turned into text with toString, so a nested object or array arrives as its
        // JSON text.
        getSupplierConfig(supplier).forEach((k, v) -> info.put(k, v == null ? null : v.toString()));
        return info;
    }

    /**
     * 差旅壹号接口地址
     */
    public static String getTravelNoOneApiUrl(String key) {
        return ConfigurationUtil.getString("trip.travelno1." + key);
    }

    /**
     * 服务商是否安装了指定的服务插件
     */
    public static boolean existsTripServicePlugin(String supplier, String pluginKey) {
        JSONArray plugins = getSupplierConfig(supplier).getJSONArray("plugins");
        // contains compares each array element with pluginKey using equals, so the configuration
        // must list plugins as strings.
        return plugins != null && plugins.contains(pluginKey);
    }

    /**
     * 按字段映射调用服务商；pks 为空时按 params 的 qall 过滤条件或 billno 取数。
     * 返回结果列表，每项含 success、data
     */
    public static Object invoke(String supplier, String entityNumber, Object[] pks, String mappingNumber, Map<String, Object> params) {
        return Suppliers.invoke(supplier, entityNumber, pks, mappingNumber, params);
    }

    /**
     * 携程出差申请推送结果校验：成功且带回了数据
     */
    public static boolean checkCTripReqResult(Map<String, Object> result) {
        // Both conditions must hold, and success must be Boolean true; the string "true" fails.
        return Boolean.TRUE.equals(result.get("success")) && result.get("data") != null;
    }

    /**
     * 出差申请单推送
     * 美亚的操作类型与单据类型取自本次操作的缓存 SyncReq.operationType、SyncReq.billType
     */
    public static void reqPush(String billno, String billId, String supplier, String syncstatus) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("billno", billno);
        info.put("syncstatus", syncstatus);
        String entity = "er_tripreqbill";
        // For this one supplier, the payload also carries the operation type, and the entity comes
        // from the per-action cache instead of the fixed trip request entity. If the cache has no
        // SyncReq.billType, the entity is null.
        if (Supplier.MEIYA.name().equals(supplier)) {
            info.put("operationType", ActionLocalCache.get().get("SyncReq.operationType"));
            entity = (String) ActionLocalCache.get().get("SyncReq.billType");
        }
        // billId must be numeric text, because Long.valueOf throws NumberFormatException
        // otherwise.
        Suppliers.send(supplier, "reqPush", entity, Long.valueOf(billId), info);
    }

    /**
     * 出差申请单推送成功后的预算推送
     */
    public static void tripBudgetPush(long billId, String billno, String supplier, String syncstatus) {
        // Unlike reqPush, this always targets er_tripreqbill and takes the id as a long.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("billno", billno);
        info.put("syncstatus", syncstatus);
        Suppliers.send(supplier, "tripBudgetPush", "er_tripreqbill", billId, info);
    }
}
