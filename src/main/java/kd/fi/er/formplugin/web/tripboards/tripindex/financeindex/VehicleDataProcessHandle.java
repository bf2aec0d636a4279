/*
 * Builds the vehicle-expense figures for a trip board: order count, active people and average
 * price per unit of distance, each compared with a second period, plus a pie chart of spend per
 * vehicle type. dataHandle chooses detail rows or pre-aggregated summary rows by whether the param
 * map holds "isReal", the same flag that picks the form id and selected fields. It then hands the
 * data to endDataProcess. That method runs dataDeal on the "current" and "compare" lists, lets
 * rateDeal derive arrows and rates, and groups the current rows by vehicle type for the chart,
 * publishing everything through setDataResult.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class VehicleDataProcessHandle extends TripOrderDataProcessHandle {


    /**
     * Placeholder values for the indicator keys, shown when there is no data. Both constructors
     * and endDataProcess hand this same map out as the result before any computation.
     */
    static Map<String, Object> DEFAULT_MAP_VEHICLE = new HashMap<>(16);

    /**
     * Maps vehicle type codes to pie slice colours and is made read-only at the end of the static
     * block. A type code with no entry gets a null colour in its slice.
     */
    static Map<String, String> vehicleTypeAndColorMap;


    private final static String ORDER_STATUS_KEY = "orderstatus";

    private final static String PASSENGER_KEY = "passeger";

    private final static String TOTAL_AMOUNT_KEY = "totalamount";

    private final static String DISTANCE_KEY = "distance";

    private final static String SUMMARY_AMOUNT_KEY = "summaryamount";

    private final static String SUMMARY_AVGMILE_PRICE_KEY = "summaryavmileprice";

    private final static String SUMMARY_ORDERNUM_KEY = "ordernums";

    private final static String SUMMARY_ACTIVE_PEOPLE_KEY = "summaryactivepeople";

    /**
     * 初始化默认值
     */
    static {
        DEFAULT_MAP_VEHICLE.put("v_active_people", 0);
        DEFAULT_MAP_VEHICLE.put("v_order_nums", "-");
        DEFAULT_MAP_VEHICLE.put("v_ordernums_arrow", "-");
        DEFAULT_MAP_VEHICLE.put("v_ordernums_rate", "-");
        DEFAULT_MAP_VEHICLE.put("v_avmile_arrow", "-");
        DEFAULT_MAP_VEHICLE.put("v_avmile_price", "-");
        DEFAULT_MAP_VEHICLE.put("v_avmile_rate", "-");

        vehicleTypeAndColorMap = new HashMap<>(16);

        vehicleTypeAndColorMap.put("1", "#1890FF");
        vehicleTypeAndColorMap.put("2", "#FAC53E");
        vehicleTypeAndColorMap.put("3", "#47DAD2");
        vehicleTypeAndColorMap.put("4", "#6682F5");
        vehicleTypeAndColorMap.put("6", "#F57582");
        vehicleTypeAndColorMap.put("7", "#73D13D");

        vehicleTypeAndColorMap = Collections.unmodifiableMap(vehicleTypeAndColorMap);
    }


    /**
     * Turns on the year-on-year comparison and starts with the placeholder result, so a caller
     * reading the result before dataHandle sees the dashes.
     */
    public VehicleDataProcessHandle(Map<String, Object> param) {
        super(param);
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_VEHICLE);
    }

    public VehicleDataProcessHandle() {
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_VEHICLE);
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Filters on the usetime date field and the two commit number fields, with the values
        // taken from filterMap by the shared base-class helper.
        return this.getCommonFilters("usetime", "expcommitcomnum", "expcommitdepnum", filterMap);
    }


    @Override
    public String getFormId() {
        // Only the presence of "isReal" matters, not its value: with it the detail bill form is
        // read, otherwise the summary form. getSelectProps and dataHandle test the same key, so
        // the fields and the processing stay matched.
        if (getParam().containsKey("isReal")) {
            return "er_vehiclebill";
        }
        return "er_vehicle_summary";
    }

    @Override
    public String getSelectProps() {
        if (getParam().containsKey("isReal")) {
            return "totalamount,servicefee,expcommitcomnum,expcommitdepnum,passeger,vehicletype,orderstatus,distance,usetime";
        }
        // Summary rows carry pre-aggregated totals plus the traveluser_tag and
        // otherdatasummary_tag text columns that dataDeal and endDataProcess parse.
        return "id,"
                + SUMMARY_AMOUNT_KEY + ","
                + "orgid,summarystart,summaryend,"
                + SUMMARY_ACTIVE_PEOPLE_KEY + ","
                + SUMMARY_ORDERNUM_KEY + ","
                + SUMMARY_AVGMILE_PRICE_KEY + ","
                + "vehicletype," + "traveluser_tag" + ',' + "orgtype" + ','
                + "otherdatasummary_tag";
    }

    @Override
    public void dataHandle(Object data) {
        if (getParam().containsKey("isReal")) {
            endDataProcess(data, Boolean.FALSE);
        } else {
            endDataProcess(data, Boolean.TRUE);
        }
    }

    /**
     * Fills v_order_nums, v_active_people and v_avmile_price in resultMap from one period's rows.
     * endDataProcess calls it once for the current list and once for the compare list, so rateDeal
     * can set them side by side. Empty input yields zero orders, zero people and a dash for the
     * price.
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        long nums = 0L;

        if (!isSummary) {
            // Detail mode counts every order not marked Canceled, so orders in other states still
            // count even though only Successful ones feed the price below.
            nums = handleData.parallelStream().filter(obj -> !"Canceled".equals(obj.getString(ORDER_STATUS_KEY))).count();
        } else {
            // Summary mode adds up each row's stored order count and skips rows where it is null;
            // for example, rows with 3 and 5 give 8.
            nums = handleData.parallelStream()
                    .filter(obj -> obj.get(SUMMARY_ORDERNUM_KEY) != null)
                    .mapToLong(obj -> Long.parseLong(obj.get(SUMMARY_ORDERNUM_KEY).toString()))
                    .sum();
        }

        long activePeople = 0L;

        if (!isSummary) {
            // Distinct non-null passenger ids, so one person with several rides counts once.
            activePeople = handleData.parallelStream().filter(obj -> obj.get(PASSENGER_KEY) != null)
                    .map(obj -> obj.getLong(PASSENGER_KEY))
                    .distinct().count();
        } else {
            // Each summary row lists its travellers as a comma-separated id string. Merging them
            // into one set removes people who appear in several rows; for example, "1,2" and "2,3"
            // give 3 people.
            List<String> userIdList = handleData.parallelStream()
                    .map(obj -> obj.getString("traveluser_tag"))
                    .collect(Collectors.toList());
            Set<String> userIdSet = new HashSet<>();
            for (String userIdStr : userIdList) {
                String[] split = userIdStr.split(",");
                userIdSet.addAll(Arrays.asList(split));
            }

            activePeople = userIdSet.size();
        }


        if (!isSummary) {
            // 全量数据计算
            double sum = handleData.parallelStream()
                    .filter(obj -> "Successful".equals(obj.get(ORDER_STATUS_KEY)))
                    .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY)
                            .toString())).summaryStatistics().getSum();
            // Amount and distance are both summed over Successful orders only, so the ratio
            // compares the same set of orders.
            double distanceSum = handleData.parallelStream()
                    .filter(obj -> "Successful".equals(obj.get(ORDER_STATUS_KEY)))
                    .mapToDouble(obj -> Double.parseDouble(obj.get(DISTANCE_KEY)
                            .toString())).summaryStatistics().getSum();

            // A zero distance would make the divide below throw, so the placeholder is written
            // instead.
            if (distanceSum == 0) {
                resultMap.put("v_avmile_price", "-");
            } else {
                BigDecimal totalAmount = BigDecimal.valueOf(sum);
                BigDecimal totalDistance = BigDecimal.valueOf(distanceSum);

                // Rounds to two decimal places with HALF_UP: 150 over 40 gives 3.75, and 100 over
                // 3 gives 33.33.
                BigDecimal avgMilePrice = totalAmount.divide(totalDistance, 2, RoundingMode.HALF_UP);

                resultMap.put("v_avmile_price", avgMilePrice);
            }

        } else {
            // 汇总数据计算
            if (nums == 0L) {
                // Without any orders there is nothing to divide by, so the placeholder is kept.
                resultMap.put("v_avmile_price", "-");
            } else {
                // Every row's price is kept, equal prices from different rows included.
                List<BigDecimal> avgMilePrices = handleData.parallelStream()
                        .filter(obj -> obj.get(SUMMARY_AVGMILE_PRICE_KEY) != null)
                        .map(obj -> obj.getBigDecimal(SUMMARY_AVGMILE_PRICE_KEY))
                        .collect(Collectors.toList());

                // The per-row prices are summed and divided by the total order count nums, then
                // rounded to two places with HALF_UP; for example, 3.20 plus 2.80 with nums 2
                // gives 3.00. If no row has a price, the value is zero rather than a dash.
                BigDecimal averageMilePrice = avgMilePrices.isEmpty() ?
                        BigDecimal.ZERO :
                        avgMilePrices.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(nums), 2, RoundingMode.HALF_UP);


                resultMap.put("v_avmile_price", averageMilePrice);
            }
        }
        resultMap.put("v_order_nums", nums);
        resultMap.put("v_active_people", activePeople);
    }

    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // Replaces the base-class INDICATORS field with the two compared indicators, each naming
        // its value key and the arrow and rate keys that the base method fills. Active people is
        // not among them.
        INDICATORS = new HashMap<>(4);
        INDICATORS.put(
                "v_avmile_price", new Indicator("v_avmile_price", "v_avmile_price", "v_avmile_arrow", "v_avmile_rate"));
        INDICATORS.put(
                "v_order_nums", new Indicator("v_order_nums", "v_order_nums", "v_ordernums_arrow", "v_ordernums_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    @Override
    public String getCacheKey() {
        // Prefixing the current user id keeps each user's cached data apart. getResultKey uses the
        // same prefix with a different suffix.
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_DATA_VEHICLE";
    }

    @Override
    protected String getResultKey() {
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_RESULT_VEHICLE";
    }

    /**
     * Builds the result in stages and republishes it at the end. Until then, the placeholder map
     * set first is what the early returns leave behind.
     */
    private void endDataProcess(Object initData, Boolean isSummary) {
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(4);
        returnMap.put("seriesData", new HashMap<>());
        returnMap.put("data", DEFAULT_MAP_VEHICLE);
        returnMap.put("centerText", "-");
        returnMap.put("originValue", "-");

        this.setDataResult(returnMap);
        if (initData == null) {
            return;
        }

        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);

        // 数据切割
        List<DynamicObject> handleData = (List<DynamicObject>) ((Map<String, Object>) initData).get("current");
        List<DynamicObject> compareHandleData = (List<DynamicObject>) ((Map<String, Object>) initData).get("compare");
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            return;
        }

        // 核心数据处理
        this.dataDeal(resultMap, handleData, isSummary);
        this.dataDeal(compareResultMap, compareHandleData, isSummary);

        // 计算环比和同比
        this.rateDeal(resultMap, compareResultMap);

        // 格式化数据
        TripBoardsUtil.formatDecimal(resultMap);

        // 构造饼图的数据
        // 根据车型进行分组
        Map<String, List<DynamicObject>> typeData = handleData.parallelStream()
                .filter(obj -> StringUtils.isNotEmpty(obj.getString("vehicletype")))
                .collect(Collectors.groupingBy(obj -> obj.getString("vehicletype")));

        // The pie series is built from the current period only; the compare rows feed just the
        // rates.
        JSONArray jsonArray = new JSONArray();
        BigDecimal total = BigDecimal.ZERO;

        // 用于存储每个类别的单位
        Set<String> unitSet = new HashSet<>(16);

        // 用于判断是否存在两种及以上的单位
        for (Map.Entry<String, List<DynamicObject>> entry : typeData.entrySet()) {
            // The first pass only learns which amount unit each recognised type's total falls
            // into. This lets the second pass know whether all slices share one unit before
            // formatting any of them.
            double totalamount = 0;
            String key = entry.getKey();
            CarTypeEnum value = CarTypeEnum.getVaule(key);
            // Codes that CarTypeEnum does not recognise are skipped here and again in the second
            // pass.
            if (value == null) {
                continue;
            }

            if (isSummary) {
                Set<String> allOrderInfoSet = new HashSet<>(16);
                List<String> summaryTag = entry.getValue()
                        .parallelStream()
                        .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag"))
                        .collect(Collectors.toList());
                for (String s : summaryTag) {
                    JSONObject jsonObject = JSONObject.parseObject(s);

                    // 订单信息去重，按$分隔，第二段为金额
                    JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                    // Collecting into a set means an identical order string found in several
                    // summary rows of the type is added once. For example, "A1$120.5" in two rows
                    // contributes 120.5, and an entry with no $ contributes 0.
                    allOrderInfoSet.addAll(
                            orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
                }

                for (String s : allOrderInfoSet) {
                    String[] info = s.split("\\$");
                    int length = info.length;
                    String totalamountStr = length >= 2 ? info[1] : "0";
                    totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                }
            } else {
                // Detail rows are totalled by the shared utility.
                totalamount = TripBoardsUtil.getTotalamount(entry.getValue());
            }

            BigDecimal bigDecimal = TripBoardsUtil.digitalProcess(totalamount);
            String amountUnit = TripBoardsUtil.getAmountUnit(bigDecimal);
            unitSet.add(amountUnit);
        }

        // 原始总数据
        BigDecimal originValue = BigDecimal.ZERO;
        // True when every recognised type's total landed in the same unit. An empty typeData
        // leaves the set empty and this flag false.
        boolean isSingleUnit = unitSet.size() == 1;
        // Repeats the per-type totals of the first pass, this time using them to build the slices.
        for (Map.Entry<String, List<DynamicObject>> entry : typeData.entrySet()) {
            // 类型
            String vehicleType = entry.getKey();
            double totalamount = 0;

            if (isSummary) {
                Set<String> allOrderInfoSet = new HashSet<>(16);
                List<String> summaryTag = entry.getValue()
                        .parallelStream()
                        .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag"))
                        .collect(Collectors.toList());
                for (String s : summaryTag) {
                    JSONObject jsonObject = JSONObject.parseObject(s);

                    // 订单信息去重，按$分隔，第二段为金额
                    JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                    allOrderInfoSet.addAll(
                            orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
                }

                for (String s : allOrderInfoSet) {
                    String[] info = s.split("\\$");
                    int length = info.length;
                    String totalamountStr = length >= 2 ? info[1] : "0";
                    totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                }
            } else {
                totalamount = TripBoardsUtil.getTotalamount(entry.getValue());
            }

            // originValue adds the raw totals before digitalProcess, including types the enum does
            // not know, which are only skipped further down.
            originValue = originValue.add(BigDecimal.valueOf(totalamount));

            BigDecimal bigDecimal = TripBoardsUtil.digitalProcess(totalamount);


            CarTypeEnum value = CarTypeEnum.getVaule(vehicleType);
            // 金额为 0 的类型（digitalProcess 返回 null）不出饼图切片
            if (value == null || bigDecimal == null) {
                continue;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", value.getValue().loadKDString());
            // 单一单位时格式化数值，否则保留原值
            jsonObject.put("value", isSingleUnit ? TripBoardsUtil.numberFormatter(bigDecimal) : bigDecimal);

            JSONObject itemStyleJson = new JSONObject();

            itemStyleJson.put("color", vehicleTypeAndColorMap.get(vehicleType));

            jsonObject.put("itemStyle", itemStyleJson);

            jsonArray.add(jsonObject);
            // total sums the same numbers placed in the slices, so centerText matches the chart
            // while originValue stays unscaled.
            total = total.add(isSingleUnit ? TripBoardsUtil.numberFormatter(bigDecimal) : bigDecimal);
        }

        returnMap.put("centerText", TripBoardsUtil.formatDecimal(total));
        returnMap.put("originValue", originValue);
        returnMap.put("seriesData", jsonArray);

        String title = ResManager.loadKDString("用车费用统计（元）", "TripBoard_14", "fi-er-business", new Object[0]);
        String tenThousandTitle = ResManager.loadKDString("用车费用统计（万元）", "TripBoard_14_1", "fi-er-business", new Object[0]);
        // The ten-thousand title is chosen only when all slices share one unit and that unit is
        // "tenThousand". Mixed units or no slices fall back to the yuan title.
        resultMap.put("v_title", isSingleUnit ? "tenThousand".equals(new ArrayList<>(unitSet).get(0)) ? tenThousandTitle : title : title);
        returnMap.put("data", resultMap);
        // Republishing replaces the placeholder map with the filled one, whose data entry now
        // holds the computed indicators and title.
        this.setDataResult(returnMap);
    }


}
