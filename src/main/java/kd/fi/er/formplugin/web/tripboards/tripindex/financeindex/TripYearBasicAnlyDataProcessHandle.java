/*
 * Builds the year-over-year business travel cost bar chart from the plane, hotel, train and
 * vehicle monthly summary records, setting each of the 12 months ending at endDate beside the same
 * month a year earlier. queryData collects a current and a compare list of SummaryModel for each
 * travel type. It takes cached summaries for the requested range and, when that range is shorter
 * than 12 months, queries the preceding months through per-type handles. dataFilter folds every
 * list into per-year-month totals, and dataHandle turns those totals into series and chart options
 * stored with setDataResult. calcByAlgoX is a separate path that writes an isReal flag into the
 * shared parameter map, reads the summary forms through an AlgoX job and builds the same chart
 * directly; both paths count identical orderNumsAndAmount entries once and add up the number after
 * the first '$'.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripYearBasicAnlyDataProcessHandle extends DataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripYearBasicAnlyDataProcessHandle.class);

    /**
     * Every instance starts with the base handle's needYoY flag switched off; the year-earlier
     * period is gathered by this class itself under the "compare" keys.
     */
    public TripYearBasicAnlyDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    /**
     * Returns a map from travel type (plane, hotel, train, vehicle) to a map holding "current" and
     * "compare" lists, the shape dataFilter casts to. Ranges under 12 months are topped up with
     * live data for the months before beginDate. Ranges of 12 months or more are served from cache
     * only and trimmed to 12 months. beginDate and endDate must be LocalDate values in the
     * parameter map, or the casts or the comparison below throw.
     */
    @Override
    public Object queryData(RequestContext context) {
        Map<String, Object> param = getParam();
        //新建 map，防止覆盖 endDate 进而影响其他地方
        Map<String, Object> newParam = new HashMap<>(param);
        // 参数结束月
        LocalDate endDate = (LocalDate) param.get("endDate");
        // 参数开始月
        LocalDate beginDate = (LocalDate) param.get("beginDate");
        // 如果开始月不早于结束月，则直接返回空
        if (!beginDate.isBefore(endDate)) {
            // Also reached when beginDate equals endDate, so a range that starts and ends on the
            // same day yields the empty chart.
            return TripBoardsUtil.getNullChartMap();
        }
        // Counts months inclusively: beginDate 2024-03-01 and endDate 2024-08-31 are 5 whole
        // months apart, so betweenMonth is 6.
        long betweenMonth = ChronoUnit.MONTHS.between(beginDate, endDate) + 1;
        // Keyed by travel type; each value is that type's map of current and compare lists.
        Map<String, Object> resultMap = new ConcurrentHashMap<>();
        // 获取的真实数据的起止日期小于等于 11 个月
        if (betweenMonth <= 11) {
            //  往前推 12-betweenMonth 个月
            long realNeedMinusMonths = 12 - betweenMonth;
            // With the 6-month example, realNeedMinusMonths is 6, so the live range becomes
            // 2023-09-01 through 2024-02-29, the 6 months just before beginDate. combineAllData
            // adds the cached data for the requested months, and together they fill 12.
            LocalDate newBeginDate = beginDate.minusMonths(realNeedMinusMonths);
            newBeginDate = newBeginDate.with(TemporalAdjusters.firstDayOfMonth());
            // The live query ends on the last day of the month before beginDate, so it stops where
            // the cached requested range starts; only the copy is changed, and getCacheData and
            // dataHandle read this handle's own parameters.
            newParam.put("endDate", beginDate.minusMonths(1).with(TemporalAdjusters.lastDayOfMonth()));
            // 是否需要实时计算
            if (newParam.containsKey("isReal")) {
                // With isReal present, combineAllData skips the cache, so the live query must
                // cover the whole window itself: from 11 months before endDate through the end of
                // endDate's month, e.g. 2023-09-01 to 2024-08-31 for an endDate in August 2024.
                realNeedMinusMonths = 11;
                newBeginDate = endDate.minusMonths(realNeedMinusMonths);
                newParam.put("endDate", endDate.with(TemporalAdjusters.lastDayOfMonth()));
            }
            newParam.put("beginDate", newBeginDate.with(TemporalAdjusters.firstDayOfMonth()));
            // Only the copy loses isReal, so the sub handles never receive it, while
            // combineAllData still tests this handle's own parameters for it.
            newParam.remove("isReal");
            // 飞机
            logger.info("yoy plane");
            // Each sub handle is built from the shifted copy; combineAllData joins this handle's
            // cached data for the requested range with the rows the sub handle's own queryData
            // returns.
            DataProcessHandle plane = new PlaneDataProcessHandle(newParam);
            plane.setNeedCache(Boolean.FALSE);
            resultMap.put("plane", combineAllData(plane, context));
            // 酒店
            logger.info("yoy hotel");
            DataProcessHandle hotel = new HotelDataProcessHandle(newParam);
            hotel.setNeedCache(Boolean.FALSE);
            resultMap.put("hotel", combineAllData(hotel, context));
            // 火车
            logger.info("yoy train");
            DataProcessHandle train = new TrainDataProcessHandle(newParam);
            train.setNeedCache(Boolean.FALSE);
            resultMap.put("train", combineAllData(train, context));
            // 用车
            logger.info("yoy vehicle");
            DataProcessHandle vehicle = new VehicleDataProcessHandle(newParam);
            vehicle.setNeedCache(Boolean.FALSE);
            resultMap.put("vehicle", combineAllData(vehicle, context));
        } else {
            // 获取最近 12 个月
            List<OrderSummaryTask.DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(endDate.minusMonths(11), endDate);
            // 超出 12 个月的月数
            long restMonths = betweenMonth - 12;
            // The two flags decide how returnDataGet trims the cached lists: isNegate drops the
            // leading surplus months, isEqual keeps everything, and with neither the lists are
            // filtered to the last-12-month window built above.
            boolean isNegate = Boolean.FALSE;
            boolean isEqual = Boolean.FALSE;
            // Example: beginDate 2023-01-01 and endDate 2024-03-31 give 15 months, so restMonths
            // is 3. The ranges become 2023-01 through 2023-03, and with negation only the later 12
            // months, 2023-04 through 2024-03, remain. A surplus of 11 or more months skips this
            // branch and keeps the last-12-month filter.
            if (restMonths < 11 && restMonths > 0) {
                monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, beginDate.plusMonths(restMonths - 1).with(TemporalAdjusters.lastDayOfMonth()));
                isNegate = Boolean.TRUE;
            } else if (restMonths == 0) {
                // Exactly 12 months: the cached lists already span the window, so returnDataGet
                // passes them through unfiltered.
                isEqual = Boolean.TRUE;
            }
            logger.info("kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripYearBasicAnlyDataProcessHandle.queryData>11");
            Map<String, Object> returnDataMap = new ConcurrentHashMap<>(16);
            // 飞机
            DataProcessHandle plane = new PlaneDataProcessHandle(param);
            // These handles get the unchanged parameters and are used only for their cache key and
            // form id; the data itself comes from this handle's getCacheData over its own
            // beginDate to endDate.
            returnDataGet(returnDataMap, monthlyDateRanges, plane, isNegate, isEqual);
            resultMap.put("plane", returnDataMap);
            // A fresh map per travel type, since the previous one is now held in resultMap.
            returnDataMap = new ConcurrentHashMap<>(16);

            // 酒店
            DataProcessHandle hotel = new HotelDataProcessHandle(param);
            returnDataGet(returnDataMap, monthlyDateRanges, hotel, isNegate, isEqual);
            resultMap.put("hotel", returnDataMap);
            returnDataMap = new ConcurrentHashMap<>(16);

            // 火车
            DataProcessHandle train = new TrainDataProcessHandle(param);
            returnDataGet(returnDataMap, monthlyDateRanges, train, isNegate, isEqual);
            resultMap.put("train", returnDataMap);
            returnDataMap = new ConcurrentHashMap<>(16);

            // 用车
            DataProcessHandle vehicle = new VehicleDataProcessHandle(param);
            returnDataGet(returnDataMap, monthlyDateRanges, vehicle, isNegate, isEqual);
            resultMap.put("vehicle", returnDataMap);
        }
        return resultMap;
    }

    /**
     * Puts the cached current list under "current" and the cached year-earlier list under
     * "compare", each trimmed by filterCacheData unless isEqual is set. Any failure, such as a
     * cast or query error in getCacheData, is rethrown unchecked and ends queryData.
     */
    private void returnDataGet(Map<String, Object> returnDataMap, List<OrderSummaryTask.DateRange> monthlyDateRanges,
                               DataProcessHandle dataProcessHandle, boolean isNegate, boolean isEqual) {
        try {
            // 缓存当期数据
            List<Object> data = new ArrayList<>(16);
            String cacheKey = dataProcessHandle.getCacheKey();
            getCacheData(cacheKey, data, dataProcessHandle.getFormId());
            returnDataMap.put("current", isEqual ? data : filterCacheData(monthlyDateRanges, "", isNegate, data));
            // 缓存同期数据
            data = new ArrayList<>(16);
            // The _compare suffix makes getCacheData shift every month key back 12 months, and
            // filterCacheData gets the same suffix so its window shifts the same way.
            getCacheData(cacheKey + "_compare", data, dataProcessHandle.getFormId());
            returnDataMap.put("compare", isEqual ? data : filterCacheData(monthlyDateRanges, "_compare", isNegate, data));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Appends to data every cached entry found for this handle's own beginDate to endDate. It
     * reads one key per month plus the bare cache key, then sets each model's otherSummary from
     * the otherdatasummary_tag column of formId. Returns the same list it was given.
     */
    private List<Object> getCacheData(String cacheKey, List<Object> data, String formId) {
        LocalDate beginDate = (LocalDate) getParam().get("beginDate");
        LocalDate endDate = (LocalDate) getParam().get("endDate");
        List<OrderSummaryTask.DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, endDate);
        List<String> keys = new ArrayList<>(16);
        for (OrderSummaryTask.DateRange monthlyDateRange : monthlyDateRanges) {
            LocalDate start = monthlyDateRange.getStart();
            LocalDate end = monthlyDateRange.getEnd();
            // For compare keys each month moves back a year; minusMonths clamps the day, so
            // 2024-02-29 becomes 2023-02-28.
            if (cacheKey.endsWith("compare")) {
                start = start.minusMonths(12);
                end = end.minusMonths(12);
            }
            // 拼接缓存 key
            int year = start.getYear();
            int monthValue = start.getMonthValue();
            int dayOfMonth = start.getDayOfMonth();
            // Date parts are not zero padded: cache key K and range 2024-03-01 to 2024-03-31 give
            // K2024-3-1-2024-3-31, and the compare key gives K_compare2023-3-1-2023-3-31.
            String startKey = year + "-" + monthValue + "-" + dayOfMonth;
            int endYear = end.getYear();
            int endMonthValue = end.getMonthValue();
            int endDayOfMonth = end.getDayOfMonth();
            String endKey = endYear + "-" + endMonthValue + "-" + endDayOfMonth;
            keys.add(cacheKey + startKey + "-" + endKey);
        }
        // 拼接总的缓存 key
        keys.add(cacheKey);
        // Keys are read in order, monthly keys first and the bare key last. The IN-list limit
        // comes from orm.opt.in.threshold and defaults to 10000 when unset; a non-numeric value
        // makes parseInt below throw NumberFormatException.
        String inThreshold = ConfigurationUtil.getString("orm.opt.in.threshold");
        if (StringUtils.isEmpty(inThreshold)) {
            inThreshold = "10000";
        }
        for (String key : keys) {
            // 从缓存中获取数据
            Object localCacheData = CacheManager.getLocalCacheData(key, getPageQueryMap(getParam()), ArrayList.class);
            // Missing keys are skipped, so a range with no cached keys leaves data untouched.
            if (localCacheData == null) {
                continue;
            }
            data.addAll(CacheManager.typeCheckAndReturnData(localCacheData, data));
            // Every collected element must be a SummaryModel, or this cast throws
            // ClassCastException. The ids cover all models collected so far, not only those from
            // the current key.
            List<SummaryModel> summaryModels = data.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
            Set<Long> summaryIds = summaryModels.stream().map(SummaryModel::getId).collect(Collectors.toSet());
            // Chunks are one below the limit so each IN list stays under it: with 10000, 25000 ids
            // need three queries of 9999, 9999 and 7002.
            List<List<Long>> partition = Lists.partition(new ArrayList<>(summaryIds), Integer.parseInt(inThreshold) - 1);
            for (List<Long> ids : partition) {
                DynamicObjectCollection query = QueryServiceHelper.query(formId, "otherdatasummary_tag,id", new QFilter[]{new QFilter("id", "in", ids)});
                // Collectors.toMap does not accept null values, so a row whose tag is null throws
                // NullPointerException here.
                Map<Long, String> idMap = query.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("otherdatasummary_tag")));
                // Models whose id has no row in this chunk keep the otherSummary they already had.
                for (SummaryModel filteredDatum : summaryModels) {
                    if (!idMap.containsKey(filteredDatum.getId())) {
                        continue;
                    }
                    filteredDatum.setOtherSummary(idMap.get(filteredDatum.getId()));
                }
            }
        }
        return data;
    }

    // 根据 startDate 和 endDate 过滤缓存数据
    private List<SummaryModel> filterCacheData(List<OrderSummaryTask.DateRange> monthlyDateRanges, String suffixKey, boolean isNegate, List<Object> data) {
        // Keeps the models whose summary start and end both lie in one window, from the first
        // range's start to the last range's end, inclusive. monthlyDateRanges must not be empty,
        // or dateRanges.get(0) throws IndexOutOfBoundsException.
        List<SummaryModel> summaryModels = data.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
        List<SummaryModel> returnList = Lists.newArrayListWithCapacity(16);
        // 计算 monthlyDateRanges 中的日期范围
        List<LocalDate[]> dateRanges = monthlyDateRanges.stream().map(range -> {
            // A non-empty suffix marks compare data, so the window moves back 12 months: ranges
            // 2023-04-01 to 2024-03-31 with _compare give 2022-04-01 to 2023-03-31.
            LocalDate start = kd.bos.util.StringUtils.isNotEmpty(suffixKey) ? range.getStart().minusMonths(12) : range.getStart();
            LocalDate end = kd.bos.util.StringUtils.isNotEmpty(suffixKey) ? range.getEnd().minusMonths(12) : range.getEnd();
            return new LocalDate[]{start, end};
        }).collect(Collectors.toList());
        // 确定最小和最大日期范围
        LocalDate startDate = dateRanges.get(0)[0];
        LocalDate endDate = dateRanges.get(dateRanges.size() - 1)[1];
        // 根据动态日期条件过滤
        returnList.addAll(summaryModels.parallelStream().filter(obj -> {
            // Null entries never count as in range.
            if (obj == null)
                return false;
            // 从缓存中获取实体的开始和结束日期
            LocalDate summaryStart = TripBoardsUtil.convertDateToLocalDate(obj.getSummaryStart());
            LocalDate summaryEnd = TripBoardsUtil.convertDateToLocalDate(obj.getSummaryEnd());
            // 过滤逻辑：实体的开始和结束日期在 monthlyDateRanges 中定义的范围内
            return !summaryStart.isBefore(startDate) && !summaryEnd.isAfter(endDate);
        }).collect(Collectors.toList()));
        // 取 summaryModels 中的所有元素减去 returnList 中的元素
        if (isNegate) {
            // Negation returns the models outside the window and removes the in-range ones by
            // SummaryModel equality. This drops the leading surplus months of an over-long range
            // while keeping the months after them.
            LinkedList<SummaryModel> negatedList = new LinkedList<>(summaryModels);
            HashSet<SummaryModel> inRangeSet = new HashSet<>(returnList);
            negatedList.removeIf(inRangeSet::contains);
            returnList = negatedList;
        }
        return returnList;
    }

    /**
     * Builds one travel type's map of "current" and "compare" SummaryModel lists. Cached data for
     * this handle's requested range goes in first unless isReal is set, then the rows from the sub
     * handle's queryData for its own range. That result must be a map whose current and compare
     * values are lists of DynamicObject carrying the summary columns read below.
     */
    private Map<String, Object> combineAllData(DataProcessHandle dataProcessHandle, RequestContext context) {
        Map<String, Object> returnDataMap = new HashMap<>(16);
        List<Object> current = new ArrayList<>(16);
        List<Object> compare = new ArrayList<>(16);
        // getParam is this handle's map, which keeps isReal when set; only the sub handle's copy
        // had it removed.
        if (!getParam().containsKey("isReal")) {
            try {
                // 缓存当期数据
                String cacheKey = dataProcessHandle.getCacheKey();
                List<Object> currentData = new ArrayList<>(16);
                getCacheData(cacheKey, currentData, dataProcessHandle.getFormId());
                // 缓存同期数据
                List<Object> compareData = new ArrayList<>(16);
                getCacheData(cacheKey + "_compare", compareData, dataProcessHandle.getFormId());
                // Both lists are added only after both lookups succeed, so a failure in either
                // leaves the cached part of both periods empty and is only logged.
                current.addAll(currentData);
                compare.addAll(compareData);
            } catch (Exception e) {
                logger.error("缓存获取失败:", e);
            }
        }
        Map<String, Object> dataMap = (Map<String, Object>) dataProcessHandle.queryData(context);
        List<DynamicObject> currentData = (List<DynamicObject>) dataMap.get("current");
        // Rows are converted in parallel. ArrayList is not thread-safe, so each add locks the
        // target list, and the order of the appended models is not fixed.
        currentData.parallelStream().forEach(dynamicObject -> {
            SummaryModel summaryModel = new SummaryModel(dynamicObject.getLong("id"),
                dynamicObject.getBigDecimal("summaryamount"),
                dynamicObject.getString("orgid"),
                dynamicObject.getDate("summarystart"),
                dynamicObject.getDate("summaryend"),
                dynamicObject.getString("orgtype"),
                dynamicObject.getString("otherdatasummary_tag"));
            synchronized (current) {
                current.add(summaryModel);
            }
        });
        // Same conversion for the year-earlier rows, locking the compare list.
        List<DynamicObject> compareData = (List<DynamicObject>) dataMap.get("compare");
        compareData.parallelStream().forEach(dynamicObject -> {
            SummaryModel summaryModel = new SummaryModel(dynamicObject.getLong("id"),
                    dynamicObject.getBigDecimal("summaryamount"),
                    dynamicObject.getString("orgid"),
                    dynamicObject.getDate("summarystart"),
                    dynamicObject.getDate("summaryend"),
                    dynamicObject.getString("orgtype"),
                dynamicObject.getString("otherdatasummary_tag"));
            synchronized (compare) {
                compare.add(summaryModel);
            }
        });
        returnDataMap.put("current", current);
        returnDataMap.put("compare", compare);
        return returnDataMap;
    }

    /**
     * Takes queryData's map and returns (year, month, total) tuples sorted by year then month; an
     * empty map yields an empty list. The current and compare lists of all four travel types are
     * pooled before totalling. This works because compare data lies a year earlier and lands under
     * different year-month keys.
     */
    @Override
    public Object dataFilter(Object data) {
        Map<String, Object> resultMap = (Map<String, Object>) data;
        List<ThreeTuple<Integer, Integer, BigDecimal>> returnData = new ArrayList<>(16);
        if (resultMap.isEmpty()) {
            return returnData;
        }
        // key:年-月
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        // 计算所有类型的数据
        List<SummaryModel> filteredData = new ArrayList<>(16);
        // Each value must be a map of SummaryModel lists; the current/compare split is dropped
        // here.
        resultMap.forEach((key, value) -> filteredData.addAll(((Map<String, List<SummaryModel>>) value).values().stream().flatMap(v -> v.stream()).collect(Collectors.toList())));
        dataMap.putAll(dealData(filteredData));
        // entry.item1: 年
        // entry.item2: 月
        // entry.item3: 总金额
        // 将 dataMap 放到 returnData 里去
        returnData = dataMap.entrySet().stream().map(entry -> {
            String key = entry.getKey();
            String[] yearAndMonth = key.split("-");
            return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]), entry.getValue());
        }).sorted(Comparator.comparingInt((ThreeTuple<Integer, Integer, BigDecimal> th) -> th.item1).thenComparingInt(th -> th.item2)).collect(Collectors.toList());
        return returnData;
    }

    /**
     * Totals amounts per unpadded "year-month" key. Models are grouped by their exact summaryEnd
     * Date. Within a group, identical orderNumsAndAmount entries count once and the second
     * '$'-separated part of each entry is added. Groups whose end dates share a month are summed
     * by merge, so an entry repeated under two different end dates in one month is counted twice.
     */
    private Map<String, BigDecimal> dealData(List<SummaryModel> allData) {
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        Map<Date, List<SummaryModel>> summaryGroup = allData.stream().collect(Collectors.groupingBy(SummaryModel::getSummaryEnd));
        // 获取分组之后的结果
        for (Map.Entry<Date, List<SummaryModel>> entry : summaryGroup.entrySet()) {
            // key: 年月
            Date time = entry.getKey();
            LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
            List<SummaryModel> value = entry.getValue();
            Set<String> allOrderInfoSet = new HashSet<>();
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (SummaryModel summaryModel : value) {
                // otherSummary must be JSON with an orderNumsAndAmount array; entries are compared
                // as strings, so "A$100.50", "B$20" and a repeated "A$100.50" give 120.50.
                JSONObject jsonObject = JSONObject.parseObject(summaryModel.getOtherSummary());
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(new HashSet<>(orderArray.stream().map(String::valueOf).collect(Collectors.toSet())));
            }
            for (String orderInfo : allOrderInfoSet) {
                // An entry without '$' has no second part and throws
                // ArrayIndexOutOfBoundsException; a non-numeric amount throws
                // NumberFormatException.
                String[] info = orderInfo.split("\\$");
                String totalamountStr = info[1];
                totalAmount = totalAmount.add(new BigDecimal(totalamountStr));
            }
            String key = date.getYear() + "-" + date.getMonthValue();
            dataMap.merge(key, totalAmount, BigDecimal::add);
        }
        return dataMap;
    }

    /**
     * Turns dataFilter's tuples into the chart map stored with setDataResult; null or empty input
     * stores an empty map. The x axis is fixed to the 12 months ending at this handle's endDate,
     * with one bar series per year found in the tuples.
     */
    @Override
    public void dataHandle(Object data) {
        if (data == null) {
            setDataResult(new HashMap<>());
            return;
        }
        List<ThreeTuple<Integer, Integer, BigDecimal>> returnData = (List<ThreeTuple<Integer, Integer, BigDecimal>>) data;
        if (returnData.isEmpty()) {
            setDataResult(new HashMap<>());
            return;
        }
        // Orders years numerically, so series and legend run from the oldest year.
        Set<String> years = new TreeSet<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (Integer.parseInt(o1) > Integer.parseInt(o2)) {
                    return 1;
                } else if (Integer.parseInt(o1) < Integer.parseInt(o2)) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        LocalDate newEndDate = (LocalDate) getParam().get("endDate");
        LocalDate newBeginDate = newEndDate.minusMonths(11);
        // This list must be in yyyy-MM form when passed to getResult, which splits entries on '-';
        // the display-format list replaces it only after that call.
        List<String> monthsBetweenDates = TripBoardsUtil.getMonthsBetweenDates(newBeginDate, newEndDate, "yyyy-MM");
        // Labels are the month number plus the localized month suffix, kept in numeric order and
        // deduplicated by number.
        Set<String> xAxisData = getXAxisCompareSet();
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        for (ThreeTuple<Integer, Integer, BigDecimal> returnDatum : returnData) {
            Integer year = returnDatum.item1;
            xAxisData.add(returnDatum.item2 + suffix);
            years.add(year + "");
        }
        // A single shared unit turns on number formatting in getResult and picks the ten-thousand
        // title below.
        Set<String> amountUnitSet = getAmountUnitSet(years, xAxisData, returnData);
        Result result = getResult(amountUnitSet, years, xAxisData, monthsBetweenDates, returnData, "bar");
        /// 获取当前环境的语言
        String language = Lang.get().getLocale().getLanguage();
        // Non-Chinese locales use the quoted Year and Monthly words as literal pattern text.
        String pattern = "yyyy" + yearSuffix + "MM" + suffix;
        if (!"zh".equals(language)) {
            pattern = "yyyy'Year'MM'Monthly'";
        }
        monthsBetweenDates = TripBoardsUtil.getMonthsBetweenDates(newBeginDate, newEndDate, pattern);
        JSONArray jsonArray = result.jsonArray;
        boolean isNumberFormatter = result.isNumberFormatter;
        ChartConfig barConfig = getChartConfig(jsonArray, monthsBetweenDates, isNumberFormatter, amountUnitSet, years);
        Map<String, Object> returnMap = ChartFactory.createChart("BAR", barConfig);
        String title = ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business");
        String tenThousandTitle = ResManager.loadKDString("商旅费用同比分析（万元）", "TripBoard_13_1", "fi-er-business");
        // With one unit, the ten-thousand title is used only if that unit is "tenThousand";
        // otherwise, including mixed units, the plain title is used.
        returnMap.put("yoy_title", isNumberFormatter ? ("tenThousand".equals(new ArrayList<>(amountUnitSet).get(0)) ? tenThousandTitle : title) : title);
        setDataResult(returnMap);
    }

    /**
     * Assembles the bar chart options: series from jsonArray, a category x axis over the display
     * month labels with label interval 0 and rotation 45, a value y axis, an axis-triggered
     * tooltip and a legend of the years at the top right. dataHandle and calcByAlgoX both call it.
     */
    private static ChartConfig getChartConfig(JSONArray jsonArray, List<String> monthsBetweenDates, boolean isNumberFormatter, Set<String> amountUnitSet, Set<String> years) {
        ChartConfig barConfig = new ChartConfig();

        barConfig.setSeriesList(jsonArray);

        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        xAxisMap.put("data", monthsBetweenDates);
        Map<String, Object> axisLabelMap = Maps.newHashMapWithExpectedSize(4);
        axisLabelMap.put("interval", 0);
        axisLabelMap.put("rotate", 45);
        xAxisMap.put("axisLabel", axisLabelMap);

        barConfig.setxAxisMap(xAxisMap);

        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        barConfig.setyAxisMap(yAxisMap);

        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        barConfig.setTooltipMap(toolTipMap);

        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(4);
        legendMap.put("show", true);
        legendMap.put("right", "10");
        legendMap.put("top", "1");
        legendMap.put("itemWidth", 10);
        legendMap.put("itemHeight", 10);
        legendMap.put("data", years);

        barConfig.setLegendMap(legendMap);

        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("bottom", "1");
        gridMap.put("top", "30");
        barConfig.setGridMap(gridMap);
        return barConfig;
    }


    /**
     * Builds one series per year, with one value per window month in monthsBetweenDates order.
     * Months are matched by number only, so for a window 2023-09 to 2024-08 the 2023 series puts
     * its March total at the 2024-03 position, which lines the years up month by month. Values go
     * through numberFormatter only when amountUnitSet holds exactly one unit. Bar series get
     * barWidth 10, other types an empty areaStyle.
     */
    public static Result getResult(Set<String> amountUnitSet, Set<String> years, Set<String> xAxisData, List<String> monthsBetweenDates, List<ThreeTuple<Integer, Integer, BigDecimal>> returnData, String chartType) {
        boolean isNumberFormatter = amountUnitSet.size() == 1;
        Iterator<String> iterator = years.iterator();
        JSONArray jsonArray = new JSONArray();
        while (iterator.hasNext()) {
            Map<String, Object> jsonObject = new HashMap<>();
            List<Object> datas = Lists.newArrayListWithCapacity(16);
            String next = iterator.next();
            // Each window month gets one value, zero when no label of xAxisData matches it. A month
            // from "yyyy-MM", such as "03", is matched to a label, such as "3月", by numeric value.
            for (String monthsBetweenDate : monthsBetweenDates) {
                String[] yearAndMonth = monthsBetweenDate.split("-");
                if (yearAndMonth.length == 0) {
                    continue;
                }
                // The second part, e.g. "03", is compared as the integer 3 with each label
                // stripped of its suffix.
                String tmpMonth = yearAndMonth[1];
                int size = datas.size();
                for (String month : xAxisData) {
                    int month_int = Integer.parseInt(month.replace(ResManager
                        .loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business"), ""));
                    if (month_int != Integer.parseInt(tmpMonth)) {
                        continue;
                    }
                    // The first matching tuple is used; dealData's keys are unique per year and
                    // month, so there is at most one.
                    boolean b = returnData.stream()
                        .anyMatch(tuple -> (tuple.item1.toString()
                            .equals(next) && tuple.item2.equals(month_int)));
                    if (b) {
                        ThreeTuple<Integer, Integer, BigDecimal> threeTuple =
                            returnData.stream()
                                .filter(tuple -> tuple.item1.toString().equals(next)
                                    && tuple.item2.equals(month_int))
                                .findFirst()
                                .get();
                        datas.add(isNumberFormatter ? TripBoardsUtil.numberFormatter(threeTuple.item3) : threeTuple.item3);
                    } else {
                        datas.add(BigDecimal.ZERO);
                    }
                }
                if (datas.size() == size) {
                    datas.add(BigDecimal.ZERO);
                }
            }
            jsonObject.put("type", chartType);
            jsonObject.put("name", next);
            jsonObject.put("data", datas);
            if ("bar".equals(chartType)) {
                jsonObject.put("barWidth", 10);
            } else {
                jsonObject.put("areaStyle", new JSONObject());
            }
            jsonArray.add(jsonObject);
        }
        return new Result(isNumberFormatter, jsonArray);
    }

    /**
     * Pairs the single-unit flag with the series array so the caller can pick the title.
     */
    public static class Result {
        public final boolean isNumberFormatter;
        public final JSONArray jsonArray;

        public Result(boolean isNumberFormatter, JSONArray jsonArray) {
            this.isNumberFormatter = isNumberFormatter;
            this.jsonArray = jsonArray;
        }
    }

    /**
     * Collects TripBoardsUtil.getAmountUnit for each year and month label that has a tuple. When
     * years and xAxisData are built from returnData, as in dataHandle, every tuple is visited, so
     * the result is the set of units across all totals.
     */
    public static Set<String> getAmountUnitSet(Set<String> years, Set<String> xAxisData, List<ThreeTuple<Integer, Integer, BigDecimal>> returnData) {
        Iterator<String> iterator = years.iterator();
        Set<String> amountUnitSet = new HashSet<>();
        while (iterator.hasNext()) {
            String next = iterator.next();
            for (String month : xAxisData) {
                int month_int = Integer.parseInt(month.replace(ResManager
                    .loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business"), ""));
                boolean b = returnData.stream()
                    .anyMatch(tuple -> (tuple.item1.toString().equals(next) && tuple.item2.equals(month_int)));
                if (b) {
                    ThreeTuple<Integer, Integer, BigDecimal> threeTuple =
                        returnData.stream()
                            .filter(tuple -> tuple.item1.toString().equals(next)
                                && tuple.item2.equals(month_int))
                            .findFirst()
                            .get();
                    String amountUnit = TripBoardsUtil.getAmountUnit(threeTuple.item3);
                    amountUnitSet.add(amountUnit);
                }
            }
        }
        return amountUnitSet;
    }

    /**
     * Returns an empty set that orders month labels by the number left after removing the
     * localized month suffix, so the 10 label sorts after the 2 label, which string order would
     * reverse. Labels with the same number count as one element, and a label that is not a number
     * after stripping throws NumberFormatException on insert.
     */
    public static Set<String> getXAxisCompareSet() {
        return Sets.newTreeSet(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String new_o1 = o1
                    .replace(ResManager.loadKDString("月", "AccumulateControlServiceImpl_0",
                        "fi-er-business"), "");
                String new_o2 = o2
                    .replace(ResManager.loadKDString("月", "AccumulateControlServiceImpl_0",
                        "fi-er-business"), "");
                int int_o1 = Integer.parseInt(new_o1);
                int int_o2 = Integer.parseInt(new_o2);
                if (int_o1 > int_o2) {
                    return 1;
                } else if (int_o1 < int_o2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * 优化逻辑-使用算子计算
     *
     */
    @Override
    protected void calcByAlgoX() {
        // 默认走可视化的当期、同期实时计算
        Map<String, Object> param = getParam();
        // Writes isReal into the shared parameter map and stores it back, so any later queryData
        // on this handle takes the live 12-month path and combineAllData skips the cache.
        param.put("isReal", "flag");
        setParam(param);
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        //当期

        List<OrderSummaryTask.DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localEndDate.minusMonths(11)
            .with(TemporalAdjusters.firstDayOfMonth()), localEndDate);
        // One session serves both periods, and each commitAlgoX call below commits it and reads
        // one output. The current window is the monthly ranges from the first day of the month 11
        // months before endDate through endDate, e.g. 2023-09-01 to 2024-08-31.
        JobSession tripBoards = AlgoX.createSession("TripBoards-YOY-Algox");
        // orgIds must be a Set<Long>; the ids are passed to the orgid filter as strings.
        Set<Long> orgIds = (Set<Long>) getParam().get("orgIds");
        Set<String> paramOrg = orgIds.stream().map(String::valueOf).collect(Collectors.toSet());
        // Each summary form yields one ORM input per monthly range, and the four input groups are
        // unioned into one data set per period.
        List<Input> planeInputs = getInputs(pairs, "er_plane_summary", paramOrg);
        List<Input> hotelInputs = getInputs(pairs, "er_hotel_summary", paramOrg);
        List<Input> trainInputs = getInputs(pairs, "er_train_summary", paramOrg);
        List<Input> vehicleInputs = getInputs(pairs, "er_vehicle_summary", paramOrg);

        DataSetX unionDataSetX = tripBoards.fromInput(planeInputs.toArray(new Input[0]))
            .union(tripBoards.fromInput(trainInputs.toArray(new Input[0])))
            .union(tripBoards.fromInput(hotelInputs.toArray(new Input[0])))
            .union(tripBoards.fromInput(vehicleInputs.toArray(new Input[0])));

        //同期
        LocalDate compareBeginDate = localEndDate.minusMonths(11).minusMonths(12)
            .with(TemporalAdjusters.firstDayOfMonth());
        // The compare window is the current one moved back a year: for endDate 2024-08-31 it runs
        // from 2022-09-01 to 2023-08-31.
        LocalDate compareEndDate = localEndDate.minusMonths(12);

        List<OrderSummaryTask.DateRange> comparePairs = TripBoardsUtil.getMonthlyDateRanges(compareBeginDate, compareEndDate);

        List<Input> comparePlaneInputs = getInputs(comparePairs, "er_plane_summary", paramOrg);
        List<Input> compareHotelInputs = getInputs(comparePairs, "er_hotel_summary", paramOrg);
        List<Input> compareTrainInputs = getInputs(comparePairs, "er_train_summary", paramOrg);
        List<Input> compareVehicleInputs = getInputs(comparePairs, "er_vehicle_summary", paramOrg);

        DataSetX compareUnionDataSetX = tripBoards.fromInput(comparePlaneInputs.toArray(new Input[0]))
            .union(tripBoards.fromInput(compareTrainInputs.toArray(new Input[0])))
            .union(tripBoards.fromInput(compareHotelInputs.toArray(new Input[0])))
            .union(tripBoards.fromInput(compareVehicleInputs.toArray(new Input[0])));

        //当期
        Map<String, BigDecimal> currentDataMap = dealAlgoxData(commitAlgoX(unionDataSetX, tripBoards));

        //同期
        Map<String, BigDecimal> compareDataMap = dealAlgoxData(commitAlgoX(compareUnionDataSetX, tripBoards));

        // Keys are yyyy-MM strings from both periods; the two windows share no month, so these are
        // distinct year-months.
        Set<String> keys = new LinkedHashSet<>(16);
        keys.addAll(currentDataMap.keySet());
        keys.addAll(compareDataMap.keySet());

        // The year part of each key, ascending; the TreeSet keeps that order because four-digit
        // year strings compare the same as numbers.
        Set<String> years = keys.stream().map(obj -> obj.split("-")[0])
            .collect(Collectors.toSet()).stream().sorted(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (Integer.parseInt(o1) > Integer.parseInt(o2)) {
                        return 1;
                    } else if (Integer.parseInt(o1) < Integer.parseInt(o2)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }).collect(Collectors.toCollection(TreeSet::new));

        // 查询月份
        List<String> months = new ArrayList<>(16);
        // Month numbers of the current window in order, zero padded to match the yyyy-MM keys:
        // March becomes "03", so year "2023" looks up "2023-03".
        for (OrderSummaryTask.DateRange pair : pairs) {
            LocalDate start = pair.getStart();
            int monthValue = start.getMonthValue();
            months.add(String.valueOf(monthValue).length() == 1 ? "0" + monthValue
                : String.valueOf(monthValue));
        }

        JSONArray array = new JSONArray();
        LocalDate newEndDate = (LocalDate) getParam().get("endDate");
        LocalDate newBeginDate = newEndDate.minusMonths(11);

        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        // Unlike dataHandle, no locale check is made here; labels always use the localized year
        // and month suffixes.
        List<String> monthsBetweenDates = TripBoardsUtil.getMonthsBetweenDates(newBeginDate, newEndDate, "yyyy" + yearSuffix + "MM" + suffix);

        // The two periods have disjoint keys, so neither putAll overwrites the other.
        Map<String, BigDecimal> allDataMap = new LinkedHashMap<>(16);
        allDataMap.putAll(currentDataMap);
        allDataMap.putAll(compareDataMap);
        Set<String> amountUnitSet = new HashSet<>(4);
        allDataMap.values().forEach(amount -> {
            String amountUnit = TripBoardsUtil.getAmountUnit(amount);
            amountUnitSet.add(amountUnit);
        });
        // Formatting and the ten-thousand title apply only when every total in the map falls in
        // one unit; zero fillers are not in the map and do not count.
        boolean isNumberFormatter = amountUnitSet.size() == 1;
        // Each year series has one value per window month, zero where that year has no total for
        // the month.
        for (String year : years) {
            List<Object> arrayDatas = Lists.newArrayListWithCapacity(16);
            JSONObject jsonObject = new JSONObject();
            for (String month : months) {
                String dataKey = year + "-" + month;
                BigDecimal amount = allDataMap.getOrDefault(dataKey, BigDecimal.ZERO);
                arrayDatas.add(isNumberFormatter ? TripBoardsUtil.numberFormatter(amount) : amount);
            }
            jsonObject.put("type", "bar");
            jsonObject.put("name", year);
            jsonObject.put("data", arrayDatas);
            jsonObject.put("barWidth", 10);
            array.add(jsonObject);
        }
        ChartConfig barConfig = getChartConfig(array, monthsBetweenDates, isNumberFormatter, amountUnitSet, years);
        Map<String, Object> returnMap = ChartFactory.createChart("BAR", barConfig);
        String title = ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business");
        String tenThousandTitle = ResManager.loadKDString("商旅费用同比分析（万元）", "TripBoard_13_1", "fi-er-business");
        returnMap.put("yoy_title", isNumberFormatter ? ("tenThousand".equals(new ArrayList<>(amountUnitSet).get(0)) ? tenThousandTitle : title) : title);
        setDataResult(returnMap);
    }

    /**
     * Writes the union's rows to a DataSet output laid out as year_month and sumamount, commits
     * the session with a 600-second limit and reads the result back by output id. The output is
     * attached before the commit, and the data set is read only after it.
     */
    private static DataSet commitAlgoX(DataSetX unionDataSetX, JobSession tripBoards) {
        DataSetX select = unionDataSetX.select(new String[]{"year_month", "sumamount"});
        RowMeta rowMeta = select.getRowMeta();
        DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);
        unionDataSetX.output(dataSetOutput);
        tripBoards.commit(600, TimeUnit.SECONDS);
        return tripBoards.readDataSet(dataSetOutput.getId());
    }

    /**
     * Zero-padded year-month, e.g. "2024-03", the same form calcByAlgoX builds from a year and a
     * padded month.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM");

    /**
     * 使用算子计算出jsonobject的数据：
     * 1. 按月分组，返回结果为 {@code Map<2023-01, Set<String>>}
     * 2. 遍历Map，对月份下的订单号集合求和
     * <p>3. 返回结果为 {@code Map<2023-01, 2345.00>}
     */
    private Map<String, BigDecimal> dealAlgoxData(DataSet rows) {
        // Holds, per yyyy-MM key, the distinct orderNumsAndAmount entries from every row of that
        // month. ConcurrentHashMap runs compute atomically per key, so the plain HashSet values
        // are only changed inside it.
        Map<String, Set<String>> dateAndSummaryTagMap = new ConcurrentHashMap<>();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        int batchSize = 10000;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        // A fixed pool of four threads per processor, created on each call and shut down after all
        // batches finish.
        ExecutorService executor = Executors.newFixedThreadPool(availableProcessors * 4);
        List<Row> batch = new ArrayList<>(batchSize);
        while (rows.hasNext()) {
            Row row = rows.next();
            batch.add(row);
            // A row is held back until the batch is full or it is the last row: 25000 rows go out
            // as batches of 10000, 10000 and 5000. An empty data set submits nothing, and the
            // method returns an empty map.
            if (batch.size() != batchSize && rows.hasNext()) {
                continue;
            }
            // The batch is copied because the shared list is cleared and refilled while the task
            // still runs.
            List<Row> currentBatch = new ArrayList<>(batch);
            batch.clear();
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                for (Row dealRow : currentBatch) {
                    Date yearMonth = dealRow.getDate("year_month");
                    // year_month carries summaryend; it becomes a local date in the system default
                    // time zone before formatting.
                    String key = DATE_FORMATTER.format(yearMonth.toInstant().atZone(ZoneId.systemDefault())
                            .toLocalDate());
                    JSONObject jsonObject = JSONObject.parseObject(dealRow.getString("sumamount"));
                    JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                    Set<String> tags = new HashSet<>(orderArray.size());
                    for (int i = 0; i < orderArray.size(); i++) {
                        tags.add(orderArray.getString(i));
                    }
                    dateAndSummaryTagMap.compute(key, (k, v) -> {
                        if (v == null) {
                            v = new HashSet<>();
                        }
                        v.addAll(tags);
                        return v;
                    });
                }
            }, executor);
            futures.add(future);
        }
        // Waits for every batch; join throws CompletionException if a batch task failed.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        rows.close();
        executor.shutdown();
        //计算总值
        Map<String, BigDecimal> returnMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : dateAndSummaryTagMap.entrySet()) {
            String yearAndMonth = entry.getKey();
            // Unlike dealData, duplicates are removed across the whole month rather than per end
            // date. Each entry adds the number after its first '$', so "A$100" and "B$50" give
            // 150.
            BigDecimal totalAmount = entry.getValue().stream()
                .map(tag -> new BigDecimal(tag.split("\\$")[1]))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            returnMap.put(yearAndMonth, totalAmount);
        }
        return returnMap;
    }

    /**
     * Creates one ORM input per date range on formId, selecting summaryend as year_month and
     * otherdatasummary_tag as sumamount. A row qualifies when its summary starts and ends inside
     * that range and its orgid is in paramOrg, so a summary spanning two ranges matches neither.
     */
    private List<Input> getInputs(List<OrderSummaryTask.DateRange> pairs, String formId, Set<String> paramOrg) {
        List<Input> input = new ArrayList<>(16);
        RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("year_month", DataType.DateType),
            new Field("sumamount", DataType.StringType)
        });
        for (OrderSummaryTask.DateRange pair : pairs) {
            QFilter startFilter = new QFilter("summarystart", ">=", pair.getStart());
            QFilter endFilter = new QFilter("summaryend", "<=", pair.getEnd());
            QFilter current = startFilter.and(endFilter);
            QFilter orgFilter = new QFilter("orgid", "in", paramOrg);
            // 获取数据
            OrmInput ormInput = new OrmInput("this.getClass().getName()", formId,
                "summaryend as year_month,otherdatasummary_tag as sumamount",
                    new QFilter[]{current, orgFilter}, rowMeta);
            input.add(ormInput);
        }
        return input;
    }

}
