/*
 * Builds the travel board's city map and popular-route data: counts of distinct travellers and
 * cities with a period comparison, plus top-10 rankings of destination cities and routes joined
 * with coordinates. queryData either defers to the inherited query or, for the root organization
 * over more than ten months, loads current and compare data month by month and returns them under
 * "current" and "compare". dataHandle sends that data to endProcessData in summary mode. That mode
 * splits the rows into route and city lists, aggregates their cityjson_tag entries into ranked
 * tuples, counts distinct users and cities, and lets rateDeal compute the comparison. The ranked
 * tuples are then matched to the latAndLon coordinate list from the parameters and stored with
 * setDataResult.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripTravelDataProcessHandle extends TripOrderDataProcessHandle {

    private static final Log logger = LogFactory.getLog(TripTravelDataProcessHandle.class);
    /**
     * Static and shared by every instance; each constructor overwrites the entries with zero
     * counts and empty mapData and lineData arrays.
     */
    static Map<String, Object> DEFAULT_MAP_MAP = new ConcurrentHashMap<>(16);

    /**
     * Passes the parameter map to the superclass, then resets the shared default result.
     */
    public TripTravelDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        DEFAULT_MAP_MAP.put("j_people_numbers", 0);
        DEFAULT_MAP_MAP.put("j_city_numbers", 0);
        Map<String, Object> propsData = new HashMap<>(16);
        propsData.put("mapData", new JSONArray());
        propsData.put("lineData", new JSONArray());
        DEFAULT_MAP_MAP.put("returnData", propsData);
    }

    /**
     * Field names read from the order rows (traveller id, passenger, hotel city, train arrival
     * city, plane destination, amount, plane origin).
     */
    private final static String SOURCE_TRAVELER_ID_KEY = "sourcetravelerid";
    private final static String PASSENGER_KEY = "passeger";
    private final static String HOTEL_CITY_KEY = "cityname";
    private final static String TRAIN_CITY_KEY = "arrivecity";

    private final static String PLANE_CITY_KEY = "tocityname";
    private final static String TOTAL_AMOUNT_KEY = "totalamount";
    private final static String PLANE_FROM_CITY_KEY = "fromcityname";

    /**
     * Field names inside summary rows and their cityjson_tag entries.
     */
    private final static String SUMMARY_ACTIVE_PEOPLE_KEY = "summaryactivepeople";
    private final static String SUMMARY_AMOUNT_KEY = "summaryamount";
    private final static String SUMMARY_ROUTES_KEY = "routes";
    private final static String SUMMARY_ORDERNUMS_KEY = "ordernums";
    private final static String SUMMARY_CITYNAME_KEY = "cityname";

    /**
     * Resets the shared default result the same way as the parameterized constructor.
     */
    public TripTravelDataProcessHandle() {
        DEFAULT_MAP_MAP.put("j_people_numbers", 0);
        DEFAULT_MAP_MAP.put("j_city_numbers", 0);
        Map<String, Object> propsData = new HashMap<>(16);
        propsData.put("mapData", new JSONArray());
        propsData.put("lineData", new JSONArray());
        DEFAULT_MAP_MAP.put("returnData", propsData);
    }

    /**
     * The month span counts both end months: 2024-01-01 to 2024-12-31 gives 11 + 1 = 12, which
     * exceeds 10 and takes the monthly path, while January to October gives 9 + 1 = 10 and falls
     * back to the superclass query.
     */
    @Override
    public Object queryData(RequestContext context) {
        Map<String, Object> param = getParam();
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
        param.remove("isReal");
        long orgId = Long.parseLong(param.get("rootOrg").toString());
        // 若为集团
        if (orgId == OrgUnitServiceHelper.getRootOrgId() && between > 10) {
            // Splits the range into monthly date ranges; when the range crosses a year, the
            // overlapping dates are kept for the period-over-period comparison.
            List<OrderSummaryTask.DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate, localEndDate);
            // 看是否跨年， 若是取出重叠的日期，用于环比或者同比
            List<LocalDate> overlapDates = getOverlapDates(localBeginDate, localEndDate);
            // Both lists are loaded for the same monthly ranges, and combineData merges them using
            // the overlap dates before they are returned.
            List<DynamicObject> currentData = getCurrentAlgox(context, pairs);
            List<DynamicObject> compareData = getCompareAlgox(context, pairs, overlapDates);
            // 合并数据， 行式数据
            combineData(overlapDates, currentData, compareData);
            // endProcessData later reads the "current" and "compare" keys from this map.
            Map<String, Object> result = new HashMap<>(4);
            result.put("current", currentData);
            result.put("compare", compareData);
            return result;
        }
        // Non-root organizations and shorter ranges use the inherited query.
        return super.queryData(context);
    }


    @Override
    public Object dataFilter(Object data) {

        return super.dataFilter(data);
    }

    /**
     * Only the summary branch of endProcessData is reached from here, because TRUE is passed.
     */
    @Override
    public void dataHandle(Object data) {
        endProcessData(data, Boolean.TRUE);
    }

    /**
     * 处理热门旅行路线相关的数据。
     *
     * @param lineList 包含路线信息的列表，每个路线信息包括起点和终点城市、订单数量、订单百分比以及金额
     * @param latAndLon 包含城市经纬度信息的列表，用于填充地图上的路线连接
     * @return 包含路线信息、地理坐标及城市表格数据的对象
     */
    private static Object dealPopularRoutesData(
            List<FourTuple<String, Integer, BigDecimal, BigDecimal>> lineList,
            List<ThreeTuple<String, String, String>> latAndLon) {
        // 初始化存储路线信息的JSON数组
        JSONArray flightRoutes = new JSONArray();
        // 初始化存储地理坐标的映射
        Map<String, String[]> geoCoordMap = new HashMap<>(16);
        // One table row is added per input tuple, even when the route gets no map line because a
        // city has no coordinates.
        JSONArray cityArray = new JSONArray();

        // 初始化排名变量
        int rankIndex = 1;
        // 遍历路线列表
        for (FourTuple<String, Integer, BigDecimal, BigDecimal> fourTuple : lineList) {
            // 初始化路线信息的JSON数组
            JSONArray fromAndToData = new JSONArray();
            // 初始化路线名称的JSON对象
            JSONObject json = new JSONObject();
            // 路线名称
            String routeKey = fourTuple.item1;
            // The route name fills both the name and the city columns of the table row.
            JSONObject cityJson = new JSONObject();
            cityJson.put("name", fourTuple.item1);
            cityJson.put("city", fourTuple.item1);
            cityJson.put("orders", fourTuple.item2);
            // The rate is a fraction with four decimals, so 0.1234 becomes "12.34%".
            cityJson.put("percentage", fourTuple.item3.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%");
            cityJson.put("amount", fourTuple.item4);
            // The first three rows get medal class names and an empty rank; from the fourth row
            // on, the rank number is shown instead.
            if (rankIndex == 1) {
                cityJson.put("className", "gold");
                cityJson.put("rank", "");
            } else if (rankIndex == 2) {
                cityJson.put("className", "silver");
                cityJson.put("rank", "");
            } else if (rankIndex == 3) {
                cityJson.put("className", "bronze");
                cityJson.put("rank", "");
            } else {
                cityJson.put("rank", rankIndex);
            }
            rankIndex++;
            // The table row is stored before the coordinate checks, so the continue statements
            // below drop only the map line.
            cityArray.add(cityJson);
            // 分割路线名称为起点和终点
            String[] fromAndToArr = routeKey.split("-");
            // 起点
            String fromName = fromAndToArr[0];
            // 遍历裁剪城市数据列表，查找起点城市的坐标
            if (ifContinue(latAndLon, fromName, geoCoordMap)) {
                // The route key has the form "from-to", matching the keys built by
                // updateFlightCounts; only the first two parts are used.
                continue;
            }

            // 终点
            String toName = fromAndToArr[1];
            // 遍历裁剪城市数据列表，查找终点城市的坐标
            if (ifContinue(latAndLon, toName, geoCoordMap)) {
                // A coordinate found for the origin stays in geoCoordMap even if the destination
                // is missing.
                continue;
            }

            // 设置起点城市的JSON对象
            json.put("name", fromName);
            // 创建终点城市的JSON对象
            JSONObject toJson = new JSONObject();
            toJson.put("name", toName);
            toJson.put("value", fourTuple.item2);
            fromAndToData.add(json);
            fromAndToData.add(toJson);
            // Each map line is a pair of objects: the origin name, then the destination name with
            // the route's order count.
            flightRoutes.add(fromAndToData);
        }
        // The routes, coordinates and table rows are returned together in one object.
        JSONObject returnData = new JSONObject();
        returnData.put("routes", flightRoutes);
        returnData.put("geoCoord", geoCoordMap);
        returnData.put("tableCityData", cityArray);

        // 返回包含路线信息和地理坐标的对象
        return returnData;
    }

    /**
     * 返回是否继续执行，遍历坐标集合，判断是否匹配上城市名
     * @param latAndLon    从配置中获取的坐标集合
     * @param cityName     订单中的城市名
     * @param geoCoordMap  存储最终坐标的数据结构
     * @return             true继续执行 false不执行
     */
    private static boolean ifContinue(List<ThreeTuple<String, String, String>> latAndLon,
                                      String cityName, Map<String, String[]> geoCoordMap) {
        // City names on both sides are normalized by TripCityUtil.judgeCityName and compared
        // case-insensitively; with several matches, findAny on a parallel stream may return any of
        // them.
        Optional<ThreeTuple<String, String, String>> any = latAndLon.parallelStream().filter(
                obj -> {
                    String lonAndLatCityName = TripCityUtil.judgeCityName(obj.item1);
                    String orderCityName = TripCityUtil.judgeCityName(cityName);
                    return lonAndLatCityName.equalsIgnoreCase(orderCityName);
                }
        ).findAny();
        // true tells the caller to skip this route.
        if (!any.isPresent()) {
            return true;
        }
        ThreeTuple<String, String, String> tuple = any.get();
        // Coordinates are stored under the raw order city name, so the map lines can look them up
        // by the names they use.
        geoCoordMap.put(cityName, new String[]{tuple.item2, tuple.item3});
        return false;
    }

    /**
     * 处理旅行概览数据。
     *
     * @param travelList 包含城市及其相关信息的数据列表。每个元素是一个四元组，包括城市名称、订单数量、百分比和金额。
     * @param latAndLon 包含城市经纬度信息的列表，用于在结果中添加地理坐标信息。
     * @return 返回一个包含处理后的城市数据的 JSONArray，每个城市数据包括名称、城市名、订单数量、百分比、金额、经纬度信息（如果可用）等。
     *         如果未找到匹配的经纬度信息，则仍返回基本城市信息，但不包括经纬度。
     */
    private static JSONArray dealTravelOverViewData(final List<FourTuple<String, Integer, BigDecimal, BigDecimal>> travelList,
                                                    final List<ThreeTuple<String, String, String>> latAndLon) {
        // Builds one map entry per city in the order given, with the same medal ranking as the
        // route table.
        final JSONArray dataArray = new JSONArray();
        int rankIndex = 1;
        for (FourTuple<String, Integer, BigDecimal, BigDecimal> fourTuple : travelList) {
            JSONObject json = new JSONObject();
            json.put("name", fourTuple.item1);
            json.put("city", fourTuple.item1);
            json.put("orders", fourTuple.item2);
            json.put("percentage", fourTuple.item3.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%");
            json.put("amount", fourTuple.item4);
            // Starts as three nulls, so a city without coordinates is still listed but has no
            // point on the map.
            json.put("value", new Object[3]);
            if (rankIndex == 1) {
                json.put("className", "gold");
                json.put("rank", "");
            } else if (rankIndex == 2) {
                json.put("className", "silver");
                json.put("rank", "");
            } else if (rankIndex == 3) {
                json.put("className", "bronze");
                json.put("rank", "");
            } else {
                json.put("rank", rankIndex);
            }
            rankIndex += 1;
            // Uses the same normalized, case-insensitive match as ifContinue.
            Optional<ThreeTuple<String, String, String>> any = latAndLon.parallelStream().filter(
                    obj -> {
                        String lonAndLatCityName = TripCityUtil.judgeCityName(obj.item1);
                        String orderCityName = TripCityUtil.judgeCityName(fourTuple.item1);
                        return lonAndLatCityName.equalsIgnoreCase(orderCityName);
                    }
            ).findAny();
            // A city without a match is still added, and the miss is logged.
            if (!any.isPresent()) {
                dataArray.add(json);
                logger.info("未匹配上经纬度:{}", fourTuple.item1.toLowerCase());
                continue;
            }
            ThreeTuple<String, String, String> tuple = any.get();
            // The value becomes the two coordinate strings followed by the order count.
            json.put("value", new Object[]{tuple.item2, tuple.item3, fourTuple.item2});
            dataArray.add(json);
        }
        return dataArray;
    }




    /**
     * Reads the results of dataDeal for the given suffix ("" for cities, "line" for routes): the
     * top-ten counts and amounts and the total order count, which addTotalCounts stores under
     * "totalOrderCount" and "totalOrderCountline".
     */
    private void processData(Map<String, Object> resultMap,
                             List<FourTuple<String, Integer, BigDecimal, BigDecimal>> returnDataList,
                             String suffix) {
        Map<String, Integer> travelTopCityAndCounts = (Map<String, Integer>) resultMap.get("topCities" + suffix);
        Map<String, BigDecimal> travelTopCityAndAmounts = (Map<String, BigDecimal>)
                resultMap.get("topCitiesAmount" + suffix);

        // The total covers all cities or routes, not only the top ten, so the rates of the ten can
        // add up to less than 1.
        Integer travelTotalOrderCount = (Integer) resultMap.get("totalOrderCount" + suffix);
        for (Map.Entry<String, Integer> entry : travelTopCityAndCounts.entrySet()) {
            final String cityName = entry.getKey();
            final Integer orderNums = entry.getValue();
            final BigDecimal monthAmount = travelTopCityAndAmounts.get(cityName);
            BigDecimal rate = BigDecimal.ZERO;
            // A zero total leaves the rate at zero and avoids division by zero; otherwise, for
            // example, 25 of 200 gives 0.1250.
            if (travelTotalOrderCount != 0) {
                rate = new BigDecimal(orderNums).divide(new BigDecimal(travelTotalOrderCount),
                        4, RoundingMode.HALF_UP);
            }
            // Tuple order is name, order count, rate and processed amount, as
            // dealTravelOverViewData and dealPopularRoutesData expect.
            final FourTuple<String, Integer, BigDecimal, BigDecimal> fourTuple = new FourTuple<>(cityName,
                    orderNums,
                    rate,
                    TripBoardsUtil.digitalProcess(monthAmount));
            returnDataList.add(fourTuple);
        }
    }

    /**
     * Replaces the inherited INDICATORS map with the people and city indicators before the
     * superclass compares resultMap with compareResultMap.
     */
    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        INDICATORS = new HashMap<>(16);
        INDICATORS.put("j_people_numbers", new Indicator("j_people_numbers", "j_people_numbers",
                "j_peoplenums_arrow", "j_peoplenums_rate"));
        INDICATORS.put("j_city_numbers", new Indicator("j_city_numbers", "j_city_numbers",
                "j_city_arrow", "j_city_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    /**
     * Cache key suffixes; dataDeal prefixes each with the current user id and adds the period
     * suffix.
     */
    private final static String[] KEYS = {"_TRIP_FINANCE_DATA_PLANE", "_TRIP_FINANCE_DATA_HOTEL", "_TRIP_FINANCE_DATA_TRAIN"};

    /**
     * 处理数据以获取唯一人数和城市数量以及城市金额统计等信息
     * @param handleData 处理数据的Map
     * @param resultMap 存储结果的Map
     * @param suffix 后缀字符串
     * @param isSummary 是否为汇总数据
     */
    public void dataDeal(Map<String, Object> handleData, Map<String, Object> resultMap, String suffix, Boolean isSummary) {
        // 初始化所需的数据
        long totalUserCount = 0L;
        // Counts, amounts and flight maps are built across all three key lists; merge adds a
        // city's values from each list.
        long totalCityCount = 0L;
        Map<String, Integer> cityCountMap = new HashMap<>(16);
        Map<String, BigDecimal> totalAmountCountMap = new HashMap<>(16);
        Map<String, BigDecimal> flightTotalAmountCountMap = new HashMap<>(16);
        // Route counts keep their insertion order.
        Map<String, Integer> flightCountMap = new LinkedHashMap<>(16);

        // 当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();

        // 计算出差人数
        int countUserIndex = 0;
        // Traveller ids are gathered across all lists, so a person appearing in several lists
        // counts once.
        Set<Long> userIds = new HashSet<>();
        for (final String key : KEYS) {
            // 用户ID + key + 后缀字符串的组合
            String fullKey = currUserId + key + suffix;
            // Increments once per key whether or not data exists, so on each pass countUserIndex
            // equals the loop position.
            Object dataObj = handleData.get(fullKey);
            if (dataObj == null) {
                countUserIndex += 1;
                continue;
            }

            List<DynamicObject> dataList = (List<DynamicObject>) dataObj;
            List<DynamicObject> lineList = new ArrayList<>();
            // In summary mode, Route rows feed the flight maps and only City rows stay in
            // dataList.
            if (isSummary) {
                lineList = dataList.stream().filter(obj -> "Route".equals(obj.getString("datatype"))).collect(Collectors.toList());
                dataList = dataList.stream().filter(obj -> "City".equals(obj.getString("datatype"))).collect(Collectors.toList());
            }
            // 出行人字段的key
            String travelerKey = getTravelerKey(key);
            // In summary mode, the city field is fixed to cityname.
            String cityKey = !isSummary ? getCityKey(key) : "cityname";

            // 找出数据列表中给定键的不同值，并将结果添加到结果列表中
            if (!isSummary) {
                // The ids collected so far are added to the total on the last key: plane {1,2},
                // hotel {2,3} and train {3} give 3.
                final Set<Long> userIdSet = dataList.stream().map(obj -> obj.getLong(travelerKey)).collect(Collectors.toSet());
                userIds.addAll(userIdSet);
                if (countUserIndex == KEYS.length - 1) {
                    totalUserCount += userIds.size();
                }
            } else {
                // For summary rows, the highest active-people value per orgId is taken and these
                // maxima are added across organizations.
                if (countUserIndex == KEYS.length - 1) {
                    Map<String, Optional<DynamicObject>> activeMap = dataList.parallelStream().
                            collect(Collectors.groupingBy(
                                    obj -> obj.getString("orgId"),
                                    Collectors.maxBy(Comparator.comparingInt(obj ->
                                            obj.getInt(SUMMARY_ACTIVE_PEOPLE_KEY)))
                            ));
                    for (Map.Entry<String, Optional<DynamicObject>> entry : activeMap.entrySet()) {
                        Optional<DynamicObject> value = entry.getValue();
                        if (value.isPresent()) {
                            DynamicObject dynamicObject = value.get();
                            totalUserCount = Long.sum(Long.parseLong(dynamicObject.getString(SUMMARY_ACTIVE_PEOPLE_KEY)), totalUserCount);
                        }
                    }
                }
            }
            // Distinct cities are counted per list and then summed, so a city present in two lists
            // counts twice: hotel {A,B} and train {B} give 3.
            totalCityCount += countUnique(dataList, cityKey);

            // 计算城市订单数量和统计订单总金额
            if (!fullKey.endsWith("_compare")) {
                // Counts and amounts are built only for the current period; the compare pass
                // contributes only people and city numbers.
                updateCityCounts(cityCountMap, dataList, cityKey);
                updateTotalAmounts(totalAmountCountMap, dataList, cityKey, !isSummary ? TOTAL_AMOUNT_KEY : SUMMARY_AMOUNT_KEY);
                String planeDataCacheKey = currUserId + "_TRIP_FINANCE_DATA_PLANE";
                // The full key equals this only for the plane list with an empty suffix, so route
                // data is built once.
                if (fullKey.equals(planeDataCacheKey)) {
                    updateFlightCounts(flightCountMap, lineList, isSummary);
                    updateFlightTotalAmounts(flightTotalAmountCountMap, lineList, isSummary);
                }
            }
            // Keeps countUserIndex equal to the loop position for the next key.
            countUserIndex += 1;
        }
        // 添加出行最多城市和订单数量
        if (StringUtils.isEmpty(suffix)) {
            // Top-ten rankings are built only for the current period; processData reads them from
            // resultMap.
            addTopCities(resultMap, cityCountMap, totalAmountCountMap, "");
            addTopCities(resultMap, flightCountMap, flightTotalAmountCountMap, "line");
        }
        // 统计总订单数量
        addTotalCounts(resultMap, cityCountMap, flightCountMap);

        // 添加唯一人数和城市数量到结果map
        resultMap.put("j_people_numbers", totalUserCount);
        // Both numbers are stored as long here.
        resultMap.put("j_city_numbers", totalCityCount);
    }

    // 获取key值对应的出行人字段
    private String getTravelerKey(String key) {
        // Returns passeger when the key equals the current user id followed by the train suffix,
        // and sourcetravelerid otherwise.
        return key.equals(RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_DATA_TRAIN") ? PASSENGER_KEY : SOURCE_TRAVELER_ID_KEY;
    }

    // 获取key值对应的城市键值
    private String getCityKey(String key) {
        // Returns cityname for the prefixed hotel key, tocityname for the prefixed plane key, and
        // arrivecity otherwise.
        String cachePrefix = RequestContext.get().getCurrUserId() + "";
        return key.equals(cachePrefix + "_TRIP_FINANCE_DATA_HOTEL") ? HOTEL_CITY_KEY :
                key.equals(cachePrefix + "_TRIP_FINANCE_DATA_PLANE") ? PLANE_CITY_KEY : TRAIN_CITY_KEY;
    }

    // 统计不同元素的唯一值数量
    private long countUnique(List<DynamicObject> dataList, String key) {
        // Null values are skipped, and the remaining values are compared by their string form.
        return dataList.parallelStream().filter(obj -> obj.get(key) != null).map(obj -> obj.get(key).toString()).distinct().count();
    }

    // 更新城市订单数量
    private void updateCityCounts(Map<String, Integer> cityCountMap, List<DynamicObject> dataList, String cityKey) {
        // Groups rows by city and adds each group's size to any count already stored from earlier
        // lists.
        dataList.parallelStream().collect(Collectors.groupingBy(obj -> obj.getString(cityKey))).forEach((city, list) ->
        {
            cityCountMap.merge(city, list.size(), Integer::sum);
        });
    }

    // 更新城市总金额统计
    private void updateTotalAmounts(Map<String, BigDecimal> totalAmountCountMap, List<DynamicObject> dataList, String cityKey, String amountKey) {
        // Rows without an amount are left out; each city's sum is computed in double and converted
        // with BigDecimal.valueOf before it is merged.
        dataList.parallelStream().filter(obj -> obj.get(amountKey) != null).collect(Collectors.groupingBy(obj -> obj.getString(cityKey))).forEach((city, list) ->
        {
            double sum = list.parallelStream().mapToDouble(obj -> obj.getBigDecimal(amountKey).doubleValue()).sum();
            totalAmountCountMap.merge(city, BigDecimal.valueOf(sum), BigDecimal::add);
        });
    }

    // 更新机票路线金额统计
    private void updateFlightTotalAmounts(Map<String, BigDecimal> totalAmountCountMap, List<DynamicObject> dataList, Boolean isSummary) {
        // Groups by "origin-destination" for order rows, or by the routes field for summary rows,
        // the same keys updateFlightCounts uses.
        dataList.parallelStream().filter(
                obj -> obj.get(!isSummary ? TOTAL_AMOUNT_KEY : SUMMARY_AMOUNT_KEY) != null).collect(Collectors.groupingBy(
                        flight -> !isSummary ? flight.getString(PLANE_FROM_CITY_KEY) + "-" + flight.getString(PLANE_CITY_KEY): flight.getString(SUMMARY_ROUTES_KEY))).forEach((city, list) ->
        {
            double sum = list.parallelStream().mapToDouble(obj -> obj.getBigDecimal(!isSummary ? TOTAL_AMOUNT_KEY : SUMMARY_AMOUNT_KEY).doubleValue()).sum();
            totalAmountCountMap.merge(city, BigDecimal.valueOf(sum), BigDecimal::add);
        });
    }

    // 更新机票路线数量统计
    private void updateFlightCounts(Map<String, Integer> flightCountMap, List<DynamicObject> dataList, Boolean isSummary) {
        // Route keys here are the ones dealPopularRoutesData later splits on "-".
        dataList.parallelStream().collect(Collectors.groupingBy(
                flight -> !isSummary ? flight.getString(PLANE_FROM_CITY_KEY) + "-" + flight.getString(PLANE_CITY_KEY) : flight.getString(SUMMARY_ROUTES_KEY))).forEach((route, list) ->
                {
                    flightCountMap.merge(route, list.size(), Integer::sum);
                });
    }

    // 获取最多订单数量的城市及相关统计信息
    private void addTopCities(Map<String, Object> resultMap, Map<String, Integer> cityCountMap, Map<String, BigDecimal> totalAmountCountMap, String line) {
        // Sorts by count in descending order and keeps ten entries; the LinkedHashMap preserves
        // that ranking order.
        Map<String, Integer> topCitiesMap = cityCountMap.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum, LinkedHashMap::new));
        resultMap.put("topCities" + line, topCitiesMap);

        // 获取订单最多城市的金额
        Map<String, BigDecimal> topCitiesAmount = topCitiesMap.keySet().stream().collect(Collectors.toMap(city -> city,
                city -> totalAmountCountMap.getOrDefault(city, BigDecimal.ZERO), BigDecimal::add));
        // Every top city gets an amount, with zero when none was recorded; this map is looked up
        // by key, not iterated in rank order.
        resultMap.put("topCitiesAmount" + line, topCitiesAmount);
    }

    // 统计总订单数量
    private void addTotalCounts(Map<String, Object> resultMap, Map<String, Integer> cityCountMap, Map<String, Integer> flightCountMap) {
        // Sums the counts of all cities and routes, not only the top ten, and stores them under
        // the suffixed keys processData reads.
        int totalOrderCount = cityCountMap.values().stream().mapToInt(Integer::intValue).sum();
        int totalFlightCount = flightCountMap.values().stream().mapToInt(Integer::intValue).sum();
        resultMap.put("totalOrderCount", totalOrderCount);
        resultMap.put("totalOrderCountline", totalFlightCount);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.TRUE;
    }

    @Override
    public String getFormId() {
        return "er_city_routes_summary";
    }

    /**
     * cityjson_tag holds the JSON array that the summary aggregation parses.
     */
    @Override
    public String getSelectProps() {
        return "id,orgid,summarystart,summaryend,datatype,cityjson_tag";
    }

    /**
     * Matches only summary rows whose start and end equal the requested dates exactly.
     */
    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        LocalDate beginDate = (LocalDate) filterMap.get("beginDate");
        LocalDate endDate = (LocalDate) filterMap.get("endDate");
        QFilter startFilter = new QFilter("summarystart", "=", beginDate);
        QFilter endFilter = new QFilter("summaryend", "=", endDate);
        QFilter current = startFilter.and(endFilter);
        // The organization filter is added only for 500 or fewer ids; larger sets are queried
        // without it and setOrgFilter is not called. Null ids are dropped and the rest are passed
        // as strings.
        if (orgIds.size() <= 500) {
            setOrgFilter(Boolean.TRUE);
            current.and(new QFilter("orgid", "in",
                    orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList()))
            );
        }
        return new QFilter[]{current};
    }



    // 数据处理
    private void endProcessData(Object data, Boolean isSummary) {
        // With null or empty data, nothing is stored through setDataResult.
        if (data == null) {
            logger.info("data is null");
            return;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(16);
        // Coordinate tuples of city name, then two coordinate strings, read from the parameters.
        List<ThreeTuple<String, String, String>> latAndLon =
                (List<ThreeTuple<String, String, String>>) getParam().get("latAndLon");
        List<FourTuple<String, Integer, BigDecimal, BigDecimal>> travelList
                = new ArrayList<>(8);
        List<FourTuple<String, Integer, BigDecimal, BigDecimal>> lineList
                = new ArrayList<>(8);
        @SuppressWarnings("unchecked")
        final Map<String, Object> handleData = (Map<String, Object>) data;
        if (handleData.isEmpty()) {
            logger.info("handleData is null");
            return;
        }
        // The summary branch expects the "current" and "compare" lists built by queryData.
        if (isSummary) {
            List<DynamicObject> mapData = (List<DynamicObject>) handleData.get("current");
            List<DynamicObject> compareMapData = (List<DynamicObject>) handleData.get("compare");
            // Rows with datatype Route become route data; every other row stays in cityData.
            List<DynamicObject> routeData = mapData.parallelStream().filter(
                    obj -> "Route".equals(obj.getString("datatype"))).collect(Collectors.toList());
            LinkedList<DynamicObject> cityData = new LinkedList<>(mapData);
            HashSet<DynamicObject> routeSet = new HashSet<>(routeData);
            cityData.removeIf(routeSet::contains);
            // Route rankings are keyed by the routes field and city rankings by cityname, each
            // limited to the top ten.
            lineList = dealSummaryLineAndCity(routeData, SUMMARY_ROUTES_KEY);
            travelList = dealSummaryLineAndCity(cityData, SUMMARY_CITYNAME_KEY);
            // People and city numbers come from the cityjson_tag of all rows, route rows included.
            dealSummaryCityAndPeople(resultMap, mapData);
            dealSummaryCityAndPeople(compareResultMap, compareMapData);
            rateDeal(resultMap, compareResultMap);
        } else {
            // The order-row branch computes current and compare numbers, then the rates, and
            // finally ranks cities and routes from the current results.
            dataDeal(handleData, resultMap, "", isSummary);
            dataDeal(handleData, compareResultMap, "_compare", isSummary);
            rateDeal(resultMap, compareResultMap);
            processData(resultMap, travelList, "");
            processData(resultMap, lineList, "line");
        }
        // The rankings are joined with coordinates only after the counts and rates are in
        // resultMap.
        Map<String, Object> propsData = new HashMap<>(16);
        propsData.put("mapData", dealTravelOverViewData(travelList, latAndLon));
        propsData.put("lineData", dealPopularRoutesData(lineList, latAndLon));

        resultMap.put("returnData", propsData);
        setDataResult(resultMap);
    }

    private static final String SUMMARY_CITY_JSON_TAG = "cityjson_tag";

    /**
     * Parses each row's cityjson_tag array; every element contributes its traveluser ids and its
     * cityname to concurrent sets, because rows are processed in parallel.
     */
    private void dealSummaryCityAndPeople(Map<String, Object> resultMap, List<DynamicObject> data) {
        Set<Long> travelUserSet = ConcurrentHashMap.newKeySet();
        Set<String> cityNameSet = ConcurrentHashMap.newKeySet();
        data.parallelStream().forEach(datum -> {
            final String routeTag = datum.getString(SUMMARY_CITY_JSON_TAG);
            final JSONArray array = JSONArray.parseArray(routeTag);
            for (final Object o1 : array) {
                final JSONObject obj = (JSONObject) o1;
                JSONArray traveluser = obj.getJSONArray("traveluser");
                traveluser.forEach(userId -> travelUserSet.add(Long.parseLong(userId.toString())));
                cityNameSet.add(obj.getString(SUMMARY_CITYNAME_KEY));
            }
        });
        // Stored as int distinct counts, which rateDeal compares between the two periods.
        resultMap.put("j_people_numbers", travelUserSet.size());
        resultMap.put("j_city_numbers", cityNameSet.size());
    }

    // 处理出行最多的线路 与 目的地最多的城市
    private static List<FourTuple<String, Integer, BigDecimal, BigDecimal>> dealSummaryLineAndCity(List<DynamicObject> data, String key) {
        // An empty input gives an empty ranking, and no thread pool is created.
        if (data.isEmpty()) {
            return new ArrayList<>();
        }
        // Shared by the worker tasks, so every write and the later read hold its lock.
        Map<String, Tuple<Integer, BigDecimal>> routeMap = new LinkedHashMap<>();
        // Sums the ordernums of every entry, including entries that do not make the top ten, and
        // serves as the rate denominator.
        final AtomicInteger totalOrders = new AtomicInteger();
        // CPU 核数的两倍
        final int cpuSize = (Runtime.getRuntime().availableProcessors() * 2);
        // 固定大小的线程池
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(cpuSize);
        // 分隔 list
        List<List<DynamicObject>> partitions = partitionList(data, cpuSize);
        // partitionList builds chunks of cpuSize rows, not cpuSize chunks: with 8 processors the
        // pool has 16 threads and 40 rows give chunks of 16, 16 and 8. The latch counts one
        // release per chunk.
        CountDownLatch count = new CountDownLatch(partitions.size());
        // Each task parses the rows of its chunk and merges every JSON entry's order count and
        // amount under the entry's key field.
        partitions.forEach(partition -> executor.submit(() -> {
            try {
                partition.forEach(routeDatum -> {
                    final String routeTag = routeDatum.getString(SUMMARY_CITY_JSON_TAG);
                    final JSONArray routeArray = JSONArray.parseArray(routeTag);
                    routeArray.forEach(o1 -> {
                        final JSONObject obj = (JSONObject) o1;
                        final int orderNums = obj.getInteger(SUMMARY_ORDERNUMS_KEY);
                        final BigDecimal amount = new BigDecimal(obj.getString(SUMMARY_AMOUNT_KEY));
                        totalOrders.addAndGet(orderNums);
                        // 多个线程同时写入，需加锁
                        synchronized (routeMap) {
                            // Merging adds both the order counts and the amounts for a key that
                            // appears in several rows or entries.
                            routeMap.merge(obj.getString(key), new Tuple<>(orderNums, amount), (existing, newEntry) -> {
                                final BigDecimal newAmount =  (existing.item2.add(newEntry.item2));
                                return new Tuple<>(existing.item1 + newEntry.item1, newAmount);
                            });
                        }
                    });
                });
            } finally {
                // Releasing in finally means a task whose parsing fails still counts down; its
                // exception stays in the Future returned by submit.
                count.countDown();
            }
        }));
        try {
            // Waits at most 20 seconds; on timeout the ranking is built from whatever the tasks
            // have merged so far.
            boolean complete = count.await(20, TimeUnit.SECONDS);
            if (!complete) {
                logger.info("time out map");
            }
        } catch (Exception ex) {
            logger.error("count  await报错", ex);
        }
        // shutdown lets running tasks finish but accepts no new ones.
        executor.shutdown();
        // A min-heap on order count of at most ten entries: each entry is offered, and the
        // smallest is dropped when an eleventh arrives.
        PriorityQueue<Map.Entry<String, Tuple<Integer, BigDecimal>>> topN =
                new PriorityQueue<>(Comparator.comparing(entry -> entry.getValue().item1));
        Set<Map.Entry<String, Tuple<Integer, BigDecimal>>> entries = routeMap.entrySet();
        // Reads under the same lock as the workers, which may still be running after a timeout.
        synchronized (routeMap) {
            for (Map.Entry<String, Tuple<Integer, BigDecimal>> entry : entries) {
                topN.offer(entry);
                if (topN.size() > 10) {
                    topN.poll();
                }
            }
        }
        List<Map.Entry<String, Tuple<Integer, BigDecimal>>> rankData = new ArrayList<>(topN);
        // The heap has no useful iteration order, so the ten entries are sorted by order count,
        // highest first.
        rankData.sort((entry1, entry2) -> entry2.getValue().item1.compareTo(entry1.getValue().item1));
        List<FourTuple<String, Integer, BigDecimal, BigDecimal>> tupleList = Lists.newArrayListWithCapacity(16);
        for (final Map.Entry<String, Tuple<Integer, BigDecimal>> rankDatum : rankData) {
            final String lineName = rankDatum.getKey();
            final Tuple<Integer, BigDecimal> tuple = rankDatum.getValue();
            BigDecimal rate = BigDecimal.ZERO;
            // A route with 30 of 120 total orders gets 0.2500, shown as 25.00%.
            if (totalOrders.get() > 0) {
                rate = (new BigDecimal(tuple.item1).divide(new BigDecimal(totalOrders.get()),
                        4, RoundingMode.HALF_UP));
            }
            tupleList.add(new FourTuple<>(lineName, tuple.item1, rate, TripBoardsUtil.digitalProcess(tuple.item2)));
        }
        return tupleList;
    }

    /**
     * Ceiling division gives the chunk count, for example (40 + 16 - 1) / 16 = 3; the chunks are
     * subList views of the input.
     */
    private static List<List<DynamicObject>> partitionList(List<DynamicObject> list, int partitionSize) {
        return LongStream.range(0, (list.size() + partitionSize - 1) / partitionSize)
                .mapToObj(i -> list.subList((int) (i * partitionSize),
                        (int) Math.min((i + 1) * partitionSize, list.size())))
                .collect(Collectors.toList());
    }

    /**
     * Cache key built from the current user id.
     */
    @Override
    public String getCacheKey() {
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_DATA_MAP";
    }
}
