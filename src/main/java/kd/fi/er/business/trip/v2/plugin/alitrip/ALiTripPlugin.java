/*
 * Converts Ali trip supplier fields for trip sync. getCacheToken keeps the supplier token in the
 * distributed cache per app key and calls getToken, which invokes the supplier's "er_biz_info"
 * service, only when the cache has nothing usable. The instance methods take a map whose "bill"
 * entry holds a request bill or user and whose "billValue" entry holds a department id. From these
 * they derive traveler lists, city strings, a rank name or a cost center for the supplier. Rank
 * mode and cost-center lookups are memoized through ActionLocalCache, so repeated calls in one
 * action reuse the first result.
 */
package kd.fi.er.business.trip.v2.plugin.alitrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 阿里差旅特定字段转换
 */
public class ALiTripPlugin {


    /**
     * Prefix of the cache key; the full key is this prefix plus the app key.
     */
    private static final String cacheKey = "er.trip.ali.token";
    private static final Log logger = LogFactory.getLog(ALiTripPlugin.class);


    public static String getCacheToken(String appKey) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // A missing or blank entry counts as a cache miss and triggers a fresh fetch.
        String token = (String) cache.get(cacheKey + appKey);
        if (StringUtils.isBlank(token)) {
            token = getToken();
            // Logs only whether a token was obtained, never the token itself.
            logger.info(cacheKey + appKey + " fetched:" + StringUtils.isNotBlank(token));
            // Only non-blank tokens are stored, so a failed fetch is retried on the next call
            // instead of caching an empty value.
            if (StringUtils.isNotBlank(token)) {
                // Expiry argument is 20 * 60 = 1200.
                cache.put(cacheKey + appKey, token, 20 * 60);
            }
        }
        return token;
    }

    private static String getToken() {
        // The supplier call gets an empty parameter map; the expected result is a list of response
        // maps.
        Object result = TripCommonUtil.invoke(Supplier.ALI.getValue(), "er_biz_info", null, null, new HashMap<>());
        String token = "";
        // Any result that is not a List leaves the token as "".
        if (result instanceof List) {
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) result;
            if (CollectionUtils.isEmpty(resultList)) {
                return "";
            }
            Map<String, Object> resultMap = resultList.get(0);
            // The first response must be non-empty and carry success = true; otherwise "" is
            // returned.
            if (resultMap.isEmpty() || !(Boolean) resultMap.get("success")) {
                return "";
            }
            Object data = resultMap.get("data");
            // Serializing and re-parsing turns whatever type "data" has into a JSONArray that can
            // be walked.
            JSONArray dataArray = JSON.parseArray(JSON.toJSONString(data));
            if (dataArray.isEmpty()) {
                return "";
            }
            // The token is read from data[0].module.token; a missing module yields "".
            JSONObject dataJson = dataArray.getJSONObject(0);
            JSONObject module = dataJson.getJSONObject("module");
            if (module == null) {
                return "";
            }
            token = module.getString("token");
        }
        return token;
    }

    /**
     * Builds the rank name sent for a user from the reimbursement level, the company number and
     * the configured rank mode, returning "" when nothing applies.
     */
    @Deprecated
    public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject user = (DynamicObject) map.get("bill");
        String employeeNumber = user.getString("number");
        Object dept = map.get("billValue");
        // The user number and a Long department id are both required; otherwise the method returns
        // "" after logging.
        if (employeeNumber == null || !(dept instanceof Long)) {
            logger.info("未获取到员工{}或者部门{}", employeeNumber, dept);
            return "";
        }
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        long userId = user.getLong("id");
        paramMap.put("id", userId);
        // The company is derived from the department, and the user id and company id together form
        // the level lookup key.
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept);
        paramMap.put("companyId", companyId);
        // The result is keyed by user id, so later reads use reimburseLevelMap.get(userId).
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(Collections.singletonList(paramMap));

        if (reimburseLevelMap.isEmpty()) {
            logger.info("日志记录排查:对应员工ID{}公司ID{}未获取到报销级别数据", userId, companyId);
        }

        // The company is loaded only for its number, which prefixes the result in modes 1, 3 and
        // 5.
        DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,name,number", new QFilter[]{new QFilter("id", "in", companyId)});
        if (company == null) {
            logger.info("日志记录排查:员工{}根据公司ID{}未获取到公司数据", employeeNumber, companyId);
        }
        String result = "";


        // 读取人员职级的配置方式
        int rankMode = (Integer) ActionLocalCache.get().get("atrip_personnel_rank", "atrip_personnel_rank", () -> TripSyncConfigUtil.getIntValue("atrip_personnel_rank", 2));
        // Example: level "L3" with company number "C01" gives "C01-L3" in modes 1, 3 and 5, and
        // "L3" in modes 2 and 4.
        switch (rankMode) {
            case 1:
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
                    result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                }
                break;


            case 2:
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                    result = reimburseLevelMap.get(userId);
                }
                break;


            case 3:
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
                    result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                } else if (company != null) {
                    result = String.format(ResManager.loadKDString("%s-普通员工", "UserPlugin_0",
                            "fi-er-business", new Object[0]), company.getString("number"));
                }
                break;


            case 4:
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                    result = reimburseLevelMap.get(userId);
                } else {
                    result = ResManager.loadKDString("普通员工", "MTripPlugin_1",
                            "fi-er-business", new Object[0]);
                }
                break;


            case 5:
                // Mode 5 needs both level and company for the prefixed form; otherwise it uses the
                // same fallback text as mode 4.
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId)) && company != null) {
                    result = company.getString("number") + "-" + reimburseLevelMap.get(userId);
                } else {
                    result = ResManager.loadKDString("普通员工", "MTripPlugin_1",
                            "fi-er-business", new Object[0]);
                }
                break;


            // Any other mode value behaves like mode 2.
            default:
                if (!reimburseLevelMap.isEmpty() && StringUtils.isNotEmpty(reimburseLevelMap.get(userId))) {
                    result = reimburseLevelMap.get(userId);
                }
        }
        return result;
    }


    public Object getCostCenter(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object deptId = map.get("billValue");
        // A missing or non-Long department id yields 0L.
        if (!(deptId instanceof Long)) {
            return 0L;
        }
        // The accounting org is memoized per department id under "aliCostCenterMap" for the
        // current action.
        return ActionLocalCache.get().get("aliCostCenterMap", deptId, () -> {
            return CoreBaseBillServiceHelper.getAccountOrgId((Long) deptId, true);
        });
    }

    public Object getTripCityNameStr(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        // A null bill returns null, while a bill without trip rows returns "".
        if (null == req) {
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if (tripentry == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Each trip row adds its from and to city names, each followed by a full-width comma; a
        // missing city adds an empty name.
        for (DynamicObject entry : tripentry) {
            String fromName = entry.getDynamicObject("from") != null ? entry.getDynamicObject("from").getString("name") : "";
            String toName = entry.getDynamicObject("to") != null ? entry.getDynamicObject("to").getString("name") : "";
            stringBuilder.append(fromName).append("，");
            stringBuilder.append(toName).append("，");
        }
        if (stringBuilder.length() > 0) {
            // Drops the trailing separator; rows A→B and B→C give "A，B，B，C".
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
        }
        return stringBuilder.toString();
    }


    public Object getTripCityCodeStr(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            return null;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if (tripentry == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (DynamicObject entry : tripentry) {
            // Same layout as the city names, but built from each city's area code.
            String fromCode = entry.getDynamicObject("from") != null ? entry.getDynamicObject("from").getString("areacode") : "";
            String toCode = entry.getDynamicObject("to") != null ? entry.getDynamicObject("to").getString("areacode") : "";
            stringBuilder.append(fromCode).append("，");
            stringBuilder.append(toCode).append("，");
        }
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("，"));
        }
        return stringBuilder.toString();
    }


    public Object getTravelerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        JSONArray result = new JSONArray();
        List<String> numberList = getAllTravelersNumberList(map, tripSyncLogParam);

        // Numbers ["E1","E2"] become [{"user_id":"E1"},{"user_id":"E2"}].
        for (String number : numberList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", number);
            result.add(jsonObject);
        }
        return result;
    }


    public List<String> getAllTravelersNumberList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        List<String> numberList = new ArrayList<>();
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) {
            logger.info("getFirstTripEntryId req为空");
            return numberList;
        }
        DynamicObjectCollection tripentry = req.getDynamicObjectCollection("tripentry");
        if (tripentry == null) {
            return numberList;
        }
        // The set removes duplicate travelers across rows, so the returned list order is not the
        // row order.
        HashSet<String> travelerSet = new HashSet<>();
        for (DynamicObject entry : tripentry) {
            DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
            if (travelers == null) {
                continue;
            }
            for (DynamicObject traveler : travelers) {
                DynamicObject user = traveler.getDynamicObject("fbasedataid");
                if (user != null) {
                    travelerSet.add(user.getString("number"));
                }
            }
        }
        // Blank or null user numbers are removed before the list is returned.
        travelerSet.remove("");
        travelerSet.remove(null);
        numberList.addAll(travelerSet);
        return numberList;
    }


    /**
     * 获取登录渠道所需成本中心
     */
    public Object getLoginCostCenter(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        // 获取请求参数中的申请单信息
        Object params = map.get("params");
        // "params" is optional; without it, or without an apply bill number, the current user's
        // department is used.
        if (params != null) {
            Map<String, Object> paramsMap = (Map<String, Object>) params;
            // 如果存在申请单编号，则根据申请单编号获取成本中心信息
            if (paramsMap.get("applyBillNumber") != null && StringUtils.isNotBlank((String)paramsMap.get("applyBillNumber"))) {
                Object billno = paramsMap.get("applyBillNumber");
                // Looks up the trip request bill by its number and reads only its cost company.
                DynamicObject reqBill = QueryServiceHelper.queryOne("er_tripreqbill",
                        "costcompany", new QFilter[] { new QFilter("billno", "=", billno) });
                if (reqBill != null) {
                    // Returns the cost company's primary key when the bill is found.
                    return ErCommonUtils.getPk(reqBill.get("costcompany"));
                }
            }
        }
        // 根据当前用户所在部门查询财务组织
        long currUserId = RequestContext.get().getCurrUserId();
        // Fallback: loads the current user, takes their department and returns its accounting org
        // as the cost center.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(currUserId, "bos_user");
        Long deptId = UserPlugin.getDept(user);
        // 返回成本中心
        return CoreBaseBillServiceHelper.getAccountOrgId(deptId, true);
    }
}
