/*
 * Scheduled task that starts five background jobs: four summaries built by other classes and a
 * monthly popular-city and route report. The report finds the date span of vehicle, train, hotel
 * and plane orders, or, when an earlier summary exists, starts from its last end rolled back three
 * months after deleting saved rows inside that window, and cuts the span into calendar months. For
 * each month three workers query plane, hotel and train bills, keep rows with accepted values, and
 * merge per-unit traveler sets, amounts and order counts into two shared maps, while a latch holds
 * the month until all three finish. addData then saves one record per unit and data type, carrying
 * that month's entries as JSON.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class OrderSummaryTask extends AbstractTask {
    private final static Log logger = LogFactory.getLog(OrderSummaryTask.class);

    /**
     * Each job is handed to the pool by name. execute neither waits for nor checks the result of
     * any of them, and the map argument is not read.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 机票汇总报告
        ThreadPools.executeOnceIncludeRequestContext("planeSummary",() -> {
            new PlaneSummary().planeSummary();
        });

        // 酒店汇总报告
        ThreadPools.executeOnceIncludeRequestContext("hotelSummary",() -> {
            new HotelSummary().hotelSummary();
        });

        // 火车票汇总报告
        ThreadPools.executeOnceIncludeRequestContext("trainSummary",() -> {
            new TrainSummary().trainSummary();
        });

        // 用车域-汇总报告
        ThreadPools.executeOnceIncludeRequestContext("vehicleSummary",() -> {
            new VehicleSummary().vehicleSummary();
        });

        // 热门城市
        // 线路热度
        ThreadPools.executeOnceIncludeRequestContext("popularCitySummaryAndLinesSummary",this::planePopularCitySummary);
    }

    /**
     * Every exception, including an interrupted await, lands in the outer catch and is only
     * logged. A failure therefore stops the remaining months, while months saved earlier in the
     * loop stay saved.
     */
    private void planePopularCitySummary() {
        try{
            // 获取上次结束时间
            DynamicObjectCollection summary = QueryServiceHelper.query("er_city_routes_summary",
                    "max(summaryend) max",
                    (new QFilter[]{}));
            // 取各类订单的最早和最晚时间
            Date min = new Date(),max = new Date();
            // min and max start as the current time and are replaced by the vehicle bounds when
            // that query returns a row. An aggregate row holding nulls leaves them null, so
            // caclMinDate and caclMaxDate then take the next table's values.
            DynamicObjectCollection vehicleDatas = QueryServiceHelper.query("er_vehiclebill",
                    "min(usetime) min,max(usetime) max",
                    (new QFilter[]{}));

            if (!vehicleDatas.isEmpty()) {
                min = vehicleDatas.get(0).getDate("min");
                max = vehicleDatas.get(0).getDate("max");
            }

            DynamicObjectCollection trainDatas = QueryServiceHelper.query("er_trainbill",
                    "min(departtime) min,max(departtime) max",
                    (new QFilter[]{}));

            min = caclMinDate(trainDatas, min);
            max = caclMaxDate(trainDatas, max);

            DynamicObjectCollection hotelDatas = QueryServiceHelper.query("er_hotelbill",
                    "min(checkindate) min,max(checkindate) max",
                    (new QFilter[]{}));

            min = caclMinDate(hotelDatas, min);
            max = caclMaxDate(hotelDatas, max);

            DynamicObjectCollection planeDatas = QueryServiceHelper.query("er_planebill",
                    "min(takeofftime) min,max(takeofftime) max",
                    (new QFilter[]{}));

            min = caclMinDate(planeDatas, min);
            max = caclMaxDate(planeDatas, max);

            // With no earlier summary, or a null summaryend, the span starts at the earliest order
            // date across the four tables and nothing is deleted.
            if (!summary.isEmpty()){
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null){
                    // 时间倒退三个月
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastSummaryEnd);

                    // Rolls back three months from the last summaryend, to the first of that
                    // month, so recent months are rebuilt whole: 31 May gives 1 Feb. This
                    // replaces the earliest order date found above.
                    calendar.add(Calendar.MONTH,-3);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);

                    // min now bounds both the delete below and the months rebuilt, so the two
                    // windows match. Saved rows whose span lies wholly inside min and max are
                    // removed, so saving those months again does not leave two records for one
                    // unit, type and month.
                    min = calendar.getTime();

                    // 删除当前时间范围的生成报告
                    DeleteServiceHelper.delete("er_city_routes_summary",
                            new QFilter[]{
                                    new QFilter("summaryend", "<=", max),
                                    new QFilter("summarystart", ">=", min)
                            });
                }
            }


            // 初始化时间
            List<DateRange> dateRanges = getDateRanges(min, max);
            // 单据实体
            MainEntityType type= EntityMetadataCache.getDataEntityType("er_city_routes_summary");

            // The two maps and the latch are created anew for each month, so each saved record
            // holds only that month's bills. Months run one after another.
            for(DateRange dateRange : dateRanges){

                // 机票线路热度
                // key为有效出差人所属单位|出发城市-目标城市 value为 有效出差人id、订单金额、订单数量、订单类型
                Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> routeDataMap = new ConcurrentHashMap<>(16);
                // key为有效出差人所属单位-目标城市 value为 有效出差人id、订单金额、订单数量、订单类型
                Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> cityDataMap = new ConcurrentHashMap<>(16);
                // The latch counts the three workers. Each counts down in its finally block, so a
                // worker that throws still releases the await below, and only its share is missing
                // from the month.
                CountDownLatch count = new CountDownLatch(3);
                ThreadPools.executeOnceIncludeRequestContext("plane_city",() -> {
                    try {
                        String filterKey = "ticketstatus";
                        List<String> filterValue = Arrays.asList("UNUSED", "USED", "CHANGED");
                        // takeofftime is compared with startTime/endTime, which run from 00:00 on
                        // the first day to the last instant of the last day, as is the train's
                        // departtime. Hotel compares against the plain LocalDate bounds.
                        QFilter timeFilter = new QFilter("takeofftime", ">=", dateRange.startTime)
                                .and(new QFilter("takeofftime", "<=", dateRange.endTime));

                        DynamicObjectCollection billData = QueryServiceHelper.query("er_planebill",
                                "totalamount,expcommitcomnum,expcommitdepnum,ticketstatus,sourcetravelerid,fromcityname,tocityname,takeofftime",
                                new QFilter[]{timeFilter});

                        // Only tickets whose ticketstatus is UNUSED, USED or CHANGED are counted.
                        // Rows with any other or a null status drop out.
                        List<DynamicObject> billList = filterData(billData, filterValue, filterKey);

                        countByCompanyAndDept(billList, "PLANE", cityDataMap, routeDataMap);
                    }catch (Exception ex){
                        logger.error("机票城市路线汇总报错",ex);
                    }finally {
                        count.countDown();
                    }
                });
                ThreadPools.executeOnceIncludeRequestContext("hotel_city",() -> {
                    try {
                        QFilter timeFilter = new QFilter("checkindate", ">=", dateRange.start)
                                .and(new QFilter("checkindate", "<=", dateRange.end));
                        // Hotel rows are kept only when ordertype equals the single value listed
                        // here, while train keeps two values.
                        List<String> filterValue = Collections.singletonList("O");
                        String filterKey = "ordertype";
                        DynamicObjectCollection billData = QueryServiceHelper.query("er_hotelbill",
                                "totalamount,expcommitcomnum,expcommitdepnum,sourcetravelerid,ordertype,cityname,checkindate",
                                new QFilter[]{timeFilter});

                        List<DynamicObject> billList = filterData(billData, filterValue, filterKey);

                        countByCompanyAndDept(billList, "HOTEL", cityDataMap, routeDataMap);
                    }catch(Exception ex){
                        logger.error("酒店城市路线汇总报错",ex);
                    }finally {
                        count.countDown();
                    }
                });

                ThreadPools.executeOnceIncludeRequestContext("train_city",() -> {
                    try {
                        QFilter timeFilter = new QFilter("departtime", ">=", dateRange.startTime)
                                .and(new QFilter("departtime", "<=", dateRange.endTime));
                        List<String> filterValue = Arrays.asList("O", "G");
                        String filterKey = "ordertype";
                        // Train bills name the traveler in passeger, which popularCityDataCount
                        // reads in place of sourcetravelerid.
                        DynamicObjectCollection billData = QueryServiceHelper.query("er_trainbill",
                                "totalamount,passeger,expcommitcomnum,expcommitdepnum,ordertype,departtime,arrivecity",
                                new QFilter[]{timeFilter});

                        List<DynamicObject> billList = filterData(billData, filterValue, filterKey);

                        countByCompanyAndDept(billList, "TRAIN", cityDataMap, routeDataMap);
                    }catch (Exception ex){
                        logger.error("火车城市路线汇总报错",ex);
                    }finally {
                        count.countDown();
                    }


                });
                // 阻塞
                count.await();

                // 一张表去存城市Top 和路线Top 区分类型即可
                Map<String, Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>>>
                        dbMap = new HashMap<>(4);
                // The names Route and City become the datatype stored by addData and decide how it
                // parses each key.
                dbMap.put("Route",routeDataMap);
                dbMap.put("City",cityDataMap);

                // Runs only after the await, when no worker still writes to the maps.
                addData(dateRange, dbMap, type);
            }

        }catch (Exception e){
            logger.error("热门城市报错:",e);
        }
    }

    /**
     * Turns one month's maps into records. Entries are grouped by unit and data type into a JSON
     * array, and each group becomes one er_city_routes_summary record with the month's LocalDate
     * bounds. Example: key 7|A-B in Route and key 7-B in City give two records for unit 7, one
     * with datatype Route and one with datatype City.
     */
    private static void addData(DateRange dateRange, Map<String, Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>>> dbMap, MainEntityType type) {
        List<DynamicObject> needAdd = Lists.newArrayListWithCapacity(16);
        Map<String,JSONArray> orgAndCityJson = new HashMap<>(16);

        for(Map.Entry<String, Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>>> mapEntry: dbMap.entrySet()){
            String outKey = mapEntry.getKey();
            for(Map.Entry<String, FourTuple<Set<Long>, BigDecimal, Long, String>> tupleEntry : mapEntry.getValue().entrySet()){
                JSONObject cityJson = new JSONObject();
                String key = tupleEntry.getKey();

                String orgId = "";
                String cityName = "";

                // Route keys are "unit|from-to". The destination, all after the first hyphen,
                // becomes cityname and "from-to" is kept as routes.
                if (outKey.equalsIgnoreCase("Route") && key.contains("|")){
                    String[] split = key.split("\\|");
                    String routes = split[1];
                    cityJson.put("routes",routes);
                    // Limit 2 keeps later hyphens inside the city name: 7|A-B-C gives routes A-B-C
                    // and cityname B-C.
                    String[] routesArr = routes.split("-", 2);
                    cityName = routesArr[1];
                    orgId = split[0];
                } else {
                    // City keys are "unit-city", and split[1] is the whole city name.
                    String[] split = key.split("-", 2);
                    cityName = split[1];
                    orgId = split[0];
                }


                FourTuple<Set<Long>, BigDecimal, Long, String> value = tupleEntry.getValue();
                // 先放入计算
                cityJson.put("ordernums",value.item3);
                cityJson.put("cityname",cityName);
                cityJson.put("summaryamount",value.item2);
                cityJson.put("ordertype",value.item4);
                // traveluser holds the whole set of traveler ids, so the JSON carries each id
                // rather than a count.
                cityJson.put("traveluser",value.item1);

                // The loop below splits this key on every hyphen and reads parts 0 and 1 back as
                // orgid and datatype.
                String orgAndDataTypeKey = orgId + "-" + outKey;
                // compute appends cityJson to the array already stored for the key, or starts a
                // new one. Array order follows map iteration, so entries are not sorted by count
                // or amount.
                orgAndCityJson.compute(orgAndDataTypeKey, (k,v) -> {
                    if (v == null){
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.add(cityJson);
                        return jsonArray;
                    } else {
                        JSONArray cityArray = orgAndCityJson.get(orgAndDataTypeKey);
                        cityArray.add(cityJson);
                        return cityArray;
                    }
                });
            }
        }
        for (Map.Entry<String,JSONArray> entry : orgAndCityJson.entrySet()) {
            DynamicObject dynamicObject = new DynamicObject(type);
            String key = entry.getKey();
            String[] split = key.split("-");
            String orgId = split[0];
            String outKey = split[1];
            dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.start));
            dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.end));
            dynamicObject.set("orgid",orgId);
            dynamicObject.set("datatype",outKey);
            dynamicObject.set("cityjson_tag",entry.getValue().toJSONString());
            needAdd.add(dynamicObject);
        }
        // Saves all records for the month in one call. Nothing is saved when both maps are empty.
        if (CollectionUtils.isNotEmpty(needAdd)){
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keeps rows whose filterKey string exactly matches one of filterValue, case included. A null
     * value never matches the lists passed here, and the collected list keeps the rows' query
     * order.
     */
    private List<DynamicObject> filterData(DynamicObjectCollection billData, List<String> filterValue, String filterKey) {
        return billData.parallelStream().filter(obj -> filterValue.contains(obj.getString(filterKey))).collect(Collectors.toList());
    }

    /**
     * Reads the min column of the first aggregate row and keeps the earlier of it and min. A null
     * current min takes the new value. Example: min 1 Mar and a row value of 15 Jan return 15 Jan,
     * while a null row value returns min unchanged.
     */
    private static Date caclMinDate(DynamicObjectCollection billData, Date min) {
        if (!billData.isEmpty()){
            Date newMin = billData.get(0).getDate("min");
            // 空表的聚合结果为null，跳过
            if (newMin != null && (min == null || newMin.before(min))) {
                min = newMin;
            }
        }
        return min;
    }

    /**
     * Mirrors caclMinDate on the max column and keeps the later date: 20 May against a current 3
     * May returns 20 May.
     */
    private static Date caclMaxDate(DynamicObjectCollection billData, Date max) {
        if (!billData.isEmpty()){
            Date newMax = billData.get(0).getDate("max");
            // 空表的聚合结果为null，跳过
            if (newMax != null && (max == null || newMax.after(max))) {
                max = newMax;
            }
        }
        return max;
    }

    /**
     * Each bill is counted twice, once under its company id and once under its department id, and
     * both go into the same two maps. A saved record's orgid can therefore be a company or a
     * department.
     */
    private void countByCompanyAndDept(List<DynamicObject> billData,
                                       String orderType,
                                       Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> cityDataMap,
                                       Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> routeDataMap) {
        if (!billData.isEmpty()){

            // 按有效出差人所属公司、部门分组
            Map<Long,List<DynamicObject>> comGroup = billData.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));

            Map<Long,List<DynamicObject>> depGroup = billData.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));

            // 按分组统计城市和线路数据
            popularCityDataCount(comGroup, orderType, cityDataMap, routeDataMap);

            popularCityDataCount(depGroup, orderType, cityDataMap, routeDataMap);
        }
    }

    private void popularCityDataCount(Map<Long, List<DynamicObject>> groupData,
                                     String orderType,
                                     Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> cityDataMap,
                                      Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> routeDataMap) {
        // The city column differs by type: the hotel city, the plane destination, the train
        // arrival city.
        String travelKey = orderType.equals("TRAIN") ? "passeger" : "sourcetravelerid";

        String cityKey;
        // 最终城市key
        if (orderType.equals("HOTEL")) {
            cityKey = "cityname";
        } else if (orderType.equals("PLANE")) {
            cityKey = "tocityname";
        } else {
            cityKey = "arrivecity";
        }

        // Only plane bills feed routeDataMap, since only they are read for a from city. Rows with
        // a blank from city or destination are left out of routes.
        if ("PLANE".equals(orderType)){
            // 机票线路热度
            groupData.entrySet().parallelStream().forEach((entry) ->{
                Long orgId = entry.getKey();
                List<DynamicObject> group = entry.getValue();
                Map<String, List<DynamicObject>> routeMap = group.parallelStream()
                        .filter(obj -> StringUtils.isNotBlank(obj.getString("fromcityname")) && StringUtils.isNotBlank(obj.getString(cityKey)))
                        .collect(Collectors.groupingByConcurrent(obj -> obj.getString("fromcityname") + "-" + obj.getString(cityKey)));
                routeMap.entrySet().parallelStream().forEach(routeEntry ->{
                    // Route keys take the form orgId|from-to, such as 7|A-B, which addData splits
                    // on the pipe.
                    String key = orgId + "|" +  routeEntry.getKey();
                    List<DynamicObject> route = routeEntry.getValue();
                    route.parallelStream().map(obj -> obj.get(travelKey))
                            .filter(Objects::nonNull)
                            .map(Object::toString)
                            .distinct()
                            .count();
                    // The set collapses repeated ids, so two tickets by one traveler on one route
                    // give one id and an order count of 2.
                    Set<Long> travelUserIdSet =  route.stream().map(obj -> obj.getLong(travelKey)).collect(Collectors.toSet());
                    long orderNums = route.size();
                    // Null amounts and amounts equal to ConvertUtil.getOrderAmountInit() are left
                    // out of the sum, but their bills still count in orderNums.
                    BigDecimal totalAmount = route.parallelStream().map(obj -> obj.getBigDecimal("totalamount"))
                            .filter(Objects::nonNull)
                            .filter(amount -> amount.compareTo(ConvertUtil.getOrderAmountInit()) != 0 )
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // Merges into an existing entry as the union of travelers, the sum of amounts
                    // and the sum of order counts.
                    // the three order workers merge into the same keys: one merge at a time
                    synchronized (routeDataMap) {
                    if (routeDataMap.containsKey(key)){
                        FourTuple<Set<Long>, BigDecimal, Long, String> v = routeDataMap.get(key);
                        Set<Long> item1 = v.item1;
                        item1.addAll(travelUserIdSet);
                        BigDecimal resultAmount = v.item2.add(totalAmount);
                        Long resultOrderCount = v.item3 + orderNums;
                        routeDataMap.put(key,new FourTuple<>(item1,resultAmount,resultOrderCount,orderType));
                    } else {
                        routeDataMap.put(key,new FourTuple<>(travelUserIdSet,totalAmount,orderNums,orderType));
                    }
                    }
                });
            });
        }

        // City counts run for every order type. The city key holds no type, so plane, hotel and
        // train bills of one unit in one city merge into the same entry.
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();

            // Blank city names are dropped. Grouping is by the exact string, so names written
            // differently stay separate.
            Map<String,List<DynamicObject>> cityGroup = group.stream()
                    .filter(obj -> StringUtils.isNotBlank(obj.getString(cityKey)))
                    .collect(Collectors.groupingByConcurrent(obj -> obj.getString(cityKey)));
            cityGroup.entrySet().forEach( cityEntry ->{
                String cityName = cityEntry.getKey();
                String key = orgId + "-" + cityName;
                List<DynamicObject> cityMapValue = cityEntry.getValue();
                Set<Long> travelUserIdSet =  cityMapValue.stream().map(obj -> obj.getLong(travelKey)).collect(Collectors.toSet());

                long orderNums = cityMapValue.size();
                // Same amount rule as for routes: null amounts and amounts equal to
                // ConvertUtil.getOrderAmountInit() are skipped, while those bills still count in
                // orderNums.
                BigDecimal totalAmount = cityMapValue.stream().map(obj -> obj.getBigDecimal("totalamount"))
                        .filter(Objects::nonNull)
                        .filter(amount -> amount.compareTo(ConvertUtil.getOrderAmountInit()) != 0 )
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // ConcurrentHashMap makes each single call atomic, but not the containsKey, get
                // and put sequence. The lock makes the read-merge-write one step across the three
                // workers and the parallel streams. Example: stored {1,2}, 100, 3 plus new {2,5},
                // 50, 2 gives {1,2,5}, 150, 5.
                synchronized (cityDataMap) {
                if (cityDataMap.containsKey(key)){
                    FourTuple<Set<Long>, BigDecimal, Long, String> v = cityDataMap.get(key);

                    Set<Long> item1 = v.item1;
                    item1.addAll(travelUserIdSet);
                    BigDecimal resultAmount = v.item2.add(totalAmount);
                    Long resultOrderCount = v.item3 + orderNums;

                    cityDataMap.put(key,new FourTuple<>(item1,resultAmount,resultOrderCount,orderType));
                } else {
                    cityDataMap.put(key,new FourTuple<>(travelUserIdSet,totalAmount,orderNums,orderType));
                }
                }
            });
        });
    }


    /**
     * Converts both dates with TripBoardsUtil and drops the last range from getMonthlyDateRanges.
     * Example: 10 Feb to 20 May 2024 gives 10 to 29 Feb, March and April, and 1 to 20 May is left
     * for a later run.
     */
    public static List<DateRange> getDateRanges(Date min,Date max) {
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(min);
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(max);

        // 获取每个月的时间范围
        List<DateRange> dateRanges = OrderSummaryTask.getMonthlyDateRanges(startDate, endDate);

        // 去掉最后一个不足一月的时间范围
        if(!dateRanges.isEmpty()){
            dateRanges.remove(dateRanges.size()-1);
        }

        return dateRanges;
    }

    // 内部类表示日期范围
    public static class DateRange {
        /**
         * start and end are calendar days, used by the hotel filter and saved as summarystart and
         * summaryend. startTime and endTime are the same days at 00:00 and at the last nanosecond,
         * for the datetime filters.
         */
        LocalDate start;
        LocalDate end;

        LocalDateTime startTime;

        LocalDateTime endTime;

        public DateRange(LocalDate start, LocalDate end, LocalDateTime startTime,LocalDateTime endTime) {
            this.start = start;
            this.end = end;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public LocalDate getStart() {
            return start;
        }

        public void setStart(LocalDate start) {
            this.start = start;
        }

        public LocalDate getEnd() {
            return end;
        }

        public void setEnd(LocalDate end) {
            this.end = end;
        }

        public LocalDateTime getStartTime() {
            return startTime;
        }

        public void setStartTime(LocalDateTime startTime) {
            this.startTime = startTime;
        }

        public LocalDateTime getEndTime() {
            return endTime;
        }

        public void setEndTime(LocalDateTime endTime) {
            this.endTime = endTime;
        }

    }


    /**
     * Builds a first range from startDate to the end of its month, one range for each whole month
     * before endDate's month, and a last range from the next month start to endDate. Example: 10
     * Feb and 20 May 2024 give 10 to 29 Feb, March, April and 1 to 20 May. When both dates fall in
     * one month, 3 May and 20 May give 3 to 31 May and then a range from 1 Jun to 20 May.
     */
    public static List<DateRange> getMonthlyDateRanges(LocalDate startDate, LocalDate endDate) {
        List<DateRange> dateRanges = Lists.newArrayListWithCapacity(16);

        // 处理第一个月
        LocalDate firstStart = startDate;
        // lengthOfMonth follows leap years, so February 2024 ends on the 29th.
        LocalDate firstEnd = startDate.withDayOfMonth(startDate.lengthOfMonth());
        dateRanges.add(new DateRange(firstStart, firstEnd,firstStart.atTime(LocalTime.MIN),
                firstEnd.atTime(LocalTime.MAX)));

        // 处理中间完整月份
        LocalDate currentStart = firstEnd.plusDays(1);
        // The loop compares against the first day of endDate's month, so it stops before that
        // month and leaves it to the last range.
        while (currentStart.isBefore(endDate.withDayOfMonth(1))) {
            LocalDate currentEnd = currentStart.withDayOfMonth(currentStart.lengthOfMonth());
            dateRanges.add(new DateRange(currentStart, currentEnd, currentStart.atTime(LocalTime.MIN),
                    currentEnd.atTime(LocalTime.MAX)));
            currentStart = currentEnd.plusDays(1);
        }

        // 处理最后一个月
        dateRanges.add(new DateRange(currentStart, endDate,currentStart.atTime(LocalTime.MIN),
                endDate.atTime(LocalTime.MAX)));

        return dateRanges;
    }
}
