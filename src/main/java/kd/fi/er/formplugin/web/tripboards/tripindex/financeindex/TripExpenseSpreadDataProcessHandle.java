/*
 * Builds a trip expense distribution chart from results that the plane, hotel, train and vehicle
 * handlers have cached for the current user, so no query runs: isNeedDB is false and dataFilter
 * returns null. dataHandle reads the four cached JSON strings and turns each stored amount into a
 * BigDecimal. It then checks whether all four share one amount unit and emits one coloured slice
 * per item plus a total and a title. The index order of ITEM_NAMES, ITEM_KEYS and ITEM_COLORS
 * pairs each name, key and colour, so the three arrays must stay aligned.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * ErMessageServiceHelper_10:机票
 * ErMessageServiceHelper_11:用车
 * ErMessageServiceHelper_12:酒店
 * ErMessageServiceHelper_13:火车
 */

public class TripExpenseSpreadDataProcessHandle extends DataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripExpenseSpreadDataProcessHandle.class);

    /**
     * Localised labels loaded per instance, in the same order as ITEM_KEYS.
     */
    private final String[] ITEM_NAMES = {ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business", new Object[0]),
            ResManager.loadKDString("酒店", "ErMessageServiceHelper_12", "fi-er-business", new Object[0]),
            ResManager.loadKDString("用车", "ErMessageServiceHelper_11", "fi-er-business", new Object[0]),
            ResManager.loadKDString("火车", "ErMessageServiceHelper_13", "fi-er-business", new Object[0])};
    private static final String[] ITEM_KEYS = {"plane", "hotel", "vehicle", "train"};
    private static final String[] ITEM_COLORS = {"#1890FF", "#6682F5", "#45DAD1", "#FAC53E"};

    public TripExpenseSpreadDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Object dataFilter(Object data) {

        return null;
    }


    /**
     * Plane, hotel and train amounts come from the "origin" object of their cached result, and a
     * missing "origin" gives "-". The vehicle amount is read from a top-level "originValue" field
     * instead. A missing cache entry leaves the amount as an empty string rather than "-".
     */
    @Override
    public void dataHandle(Object data) {
        Map<String, Object> returnMap = new HashMap<>();
        String cachePrefix = RequestContext.get().getCurrUserId() + "";
        String planeResult = CacheManager.getSimpleDataCache(cachePrefix + "_TRIP_FINANCE_RESULT_PLANE", String.class);
        String hotelResult = CacheManager.getSimpleDataCache(cachePrefix + "_TRIP_FINANCE_RESULT_HOTEL", String.class);
        String trainResult = CacheManager.getSimpleDataCache(cachePrefix + "_TRIP_FINANCE_RESULT_TRAIN", String.class);
        String vehicleResult = CacheManager.getSimpleDataCache(cachePrefix + "_TRIP_FINANCE_RESULT_VEHICLE", String.class);
        String planeAmountStr = "";
        String hotelAmountStr = "";
        String trainAmountStr = "";
        String vehicleAmountStr = "";
        if (StringUtils.isNotEmpty(planeResult)) {
            JSONObject planeJson = JSONObject.parseObject(planeResult);

            JSONObject dataJson = planeJson.getJSONObject("origin");

            planeAmountStr = dataJson == null ? "-" : dataJson.getString("p_month_amount");
        }
        if (StringUtils.isNotEmpty(hotelResult)) {
            JSONObject hotelJson = JSONObject.parseObject(hotelResult);
            JSONObject dataJson = hotelJson.getJSONObject("origin");
            hotelAmountStr = dataJson == null ? "-" : dataJson.getString("h_month_amount");
        }
        if (StringUtils.isNotEmpty(trainResult)) {
            JSONObject trainJson = JSONObject.parseObject(trainResult);
            JSONObject dataJson = trainJson.getJSONObject("origin");
            trainAmountStr = dataJson == null ? "-" : dataJson.getString("t_month_amount");
        }
        if (StringUtils.isNotEmpty(vehicleResult)) {
            JSONObject vehicleJson = JSONObject.parseObject(vehicleResult);
            vehicleAmountStr = vehicleJson.getString("originValue");
        }


        //判断情况全是空
        if ("-".equals(planeAmountStr) && "-".equals(hotelAmountStr) && "-".equals(trainAmountStr) && "-".equals(vehicleAmountStr)) {
            // The series is emptied only when all four amounts are "-". If any cache entry was
            // missing, its empty string fails this test and the chart is drawn with that item at
            // zero.
            returnMap.put("seriesData", new HashMap<>());
            setDataResult(returnMap);
            return;
        }


        // "-" and empty strings both become zero, and other values go through
        // TripBoardsUtil.digitalProcess. A non-numeric string makes the BigDecimal constructor
        // throw NumberFormatException.
        BigDecimal planeAmount = !StringUtils.equals("-", planeAmountStr) && !StringUtils.isEmpty(planeAmountStr) ? TripBoardsUtil.digitalProcess(new BigDecimal(planeAmountStr)) : BigDecimal.ZERO;
        BigDecimal hotelAmount = !StringUtils.equals("-", hotelAmountStr) && !StringUtils.isEmpty(hotelAmountStr) ? TripBoardsUtil.digitalProcess(new BigDecimal(hotelAmountStr)) : BigDecimal.ZERO;
        BigDecimal trainAmount = !StringUtils.equals("-", trainAmountStr) && !StringUtils.isEmpty(trainAmountStr) ? TripBoardsUtil.digitalProcess(new BigDecimal(trainAmountStr)) : BigDecimal.ZERO;
        BigDecimal vehicleAmount = !StringUtils.equals("-", vehicleAmountStr) && !StringUtils.isEmpty(vehicleAmountStr) ? TripBoardsUtil.digitalProcess(new BigDecimal(vehicleAmountStr)) : BigDecimal.ZERO;


        // Collects the unit that TripBoardsUtil.getAmountUnit picks for each of the four amounts.
        // A single shared unit lets every slice and the title use it, while mixed units keep raw
        // amounts and the plain title.
        Set<String> amountUnitSet = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < ITEM_KEYS.length; i++) {
            String itemKey = ITEM_KEYS[i];
            BigDecimal amount = getItemAmount(itemKey, planeAmount, hotelAmount, trainAmount, vehicleAmount);
            String amountUnit = TripBoardsUtil.getAmountUnit(amount);
            amountUnitSet.add(amountUnit);
        }


        JSONArray dataArray = new JSONArray();
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int i = 0; i < ITEM_NAMES.length; i++) {
            String itemName = ITEM_NAMES[i];
            String itemKey = ITEM_KEYS[i];
            String itemColor = ITEM_COLORS[i];

            BigDecimal amount = getItemAmount(itemKey, planeAmount, hotelAmount, trainAmount, vehicleAmount);

            JSONObject itemJson = new JSONObject();
            JSONObject itemStyleJson = new JSONObject();
            itemStyleJson.put("color", itemColor);
            itemJson.put("name", itemName);
            // With a single shared unit the value goes through numberFormatter; otherwise the raw
            // amount is used. The total adds the values as emitted, so it shares the slices'
            // scale.
            BigDecimal bigDecimal = amount == null ? BigDecimal.ZERO : amountUnitSet.size() == 1 ? TripBoardsUtil.numberFormatter(amount) : amount;
            itemJson.put("value", bigDecimal);
            itemJson.put("itemStyle", itemStyleJson);
            dataArray.add(itemJson);
            if (bigDecimal != null && totalAmount != null) {
                totalAmount = totalAmount.add(bigDecimal);
            }
        }
        String title = ResManager.loadKDString("商旅费用分布（元）", "TripBoard_11", "fi-er-business", new Object[0]);
        String tenThousandTitle = ResManager.loadKDString("商旅费用分布（万元）", "TripBoard_11_1", "fi-er-business", new Object[0]);
        List<String> amountUnitList = new ArrayList<>(amountUnitSet);
        returnMap.put("seriesData", dataArray);
        returnMap.put("centerText", TripBoardsUtil.formatDecimal(totalAmount));
        // The ten-thousand title is used only when all four amounts share the "tenThousand" unit;
        // any other single unit, or a mix, gets the plain title.
        returnMap.put("trip_expense_title", amountUnitSet.size() == 1 ? "tenThousand".equals(amountUnitList.get(0)) ? tenThousandTitle : title : title);
        setDataResult(returnMap);
    }

    /**
     * Per-user cache key for this chart's result.
     */
    @Override
    public String getCacheKey() {
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_travelexpense_pie";
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    /**
     * Unknown keys give zero, so a key added to ITEM_KEYS without a matching case here shows as an
     * empty slice.
     */
    private BigDecimal getItemAmount(String itemKey, BigDecimal planeAmount, BigDecimal hotelAmount, BigDecimal trainAmount, BigDecimal vehicleAmount) {
        switch (itemKey) {
            case "plane":
                return planeAmount;
            case "train":
                return trainAmount;
            case "hotel":
                return hotelAmount;
            case "vehicle":
                return vehicleAmount;
            default:
                return BigDecimal.ZERO;
        }
    }
}
