/*
 * Ranks business-trip spending by organisation for a bar chart, comparing the current date range
 * with the same range one year earlier. Results are grouped under the keys "all", "company" and
 * "dept". In the cache path, dataFilter gathers cached plane, hotel, train and vehicle rows for
 * both periods under per-user keys. dataHandle then sums them per org (dealMap), keeps the top ten
 * and pairs each org with its prior-year amount. In the AlgoX path, calcByAlgoX queries the four
 * summary entities month by month and lets AlgoX group, sort and cut to ten. Both paths end in
 * dealFinalResult, and they share the param map (beginDate, endDate, orgIds, rootOrg, isReal).
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 商务总体费用及排名Handle
 *
 */
public class TripAllExpenseAndRankDataProcessHandle extends DataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripAllExpenseAndRankDataProcessHandle.class);

    public TripAllExpenseAndRankDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Year-over-year handling in the base class is switched off; this class loads the
        // prior-year figures itself through the "_compare" cache keys and the shifted AlgoX query.
        super.setNeedYoY(Boolean.FALSE);
    }

    /**
     * Cache key stems for the four travel categories. Each is prefixed with the current user id
     * and, for the prior year, suffixed with "_compare"; retrieveAndProcessData rebuilds the same
     * keys to read the lists back.
     */
    public static String[] KEYS = new String[]{"_TRIP_FINANCE_DATA_PLANE", "_TRIP_FINANCE_DATA_HOTEL", "_TRIP_FINANCE_DATA_TRAIN", "_TRIP_FINANCE_DATA_VEHICLE"};
    /**
     * Column names read from the summary entities and used in the AlgoX select, filter, groupBy
     * and orderBy expressions, and when reading the result rows.
     */
    public static final String SUMMARY_AMOUNT_KEY = "summaryamount";
    public static final String ORG_KEY = "orgid";
    public static final String ORG_TYPE = "orgtype";



    /**
     * Returns a map from full cache key to row list, eight entries in all: four categories for the
     * current period and four with the "_compare" suffix. Current data is loaded first, so the
     * second pass's filterData call can reach both entries.
     */
    @Override
    public Object dataFilter(Object data) {
        //从缓存中获取到需要处理的数据
        Map<String, Object> cacheMap = new HashMap<>(16);
        //本期
        getCachedDataWithFilters(cacheMap);
        logger.info("kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripAllExpenseAndRankDataProcessHandle.dataFilter");
        //同期
        getCompareDataWithFilters(cacheMap);
        return cacheMap;
    }

    /**
     * Collects one category's rows from the local cache. It reads one key per month range plus the
     * bare key, in that order, and appends every hit into a single list. With suffix "_compare",
     * every month range is moved back 12 months before building its key. For user 100, the plane
     * category and a range from 2024-03-01 to 2024-03-31, the key is
     * "100_TRIP_FINANCE_DATA_PLANE2024-3-1-2024-3-31". Month and day are not zero-padded.
     */
    private void getAndFilterCacheData(Map<String, Object> resultMap, String cacheKey, String suffix) {
        //拼接key
        String cachePrefix = RequestContext.get().getCurrUserId() + "";
        // cacheKey keeps the user prefix but no suffix, because filterData appends "_compare"
        // itself.
        cacheKey = cachePrefix + cacheKey;
        String fullKey = cacheKey + suffix;
        List<Object> returnData = new ArrayList<>(16);
        //在这个地方获取到真正的所有数据
        LocalDate beginDate = (LocalDate) getParam().get("beginDate");
        LocalDate endDate = (LocalDate) getParam().get("endDate");
        //获取到对应的月份
        List<OrderSummaryTask.DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, endDate);
        List<String> keys = new ArrayList<>(16);
        for (OrderSummaryTask.DateRange monthlyDateRange : monthlyDateRanges) {
            LocalDate start = monthlyDateRange.getStart();
            LocalDate end = monthlyDateRange.getEnd();
            if (StringUtils.isNotEmpty(suffix)) {
                start = start.minusMonths(12);
                end = end.minusMonths(12);
            }
            int year = start.getYear();
            int monthValue = start.getMonthValue();
            int dayOfMonth = start.getDayOfMonth();
            String startKey = year + "-" + monthValue + "-" + dayOfMonth;
            int endYear = end.getYear();
            int endMonthValue = end.getMonthValue();
            int endDayOfMonth = end.getDayOfMonth();
            String endKey = endYear + "-" + endMonthValue + "-" + endDayOfMonth;
            keys.add(fullKey + startKey + "-" + endKey);
        }
        keys.add(fullKey);
        for (String key : keys) {
            Object localCacheData = CacheManager.getLocalCacheData(key, getPageQueryMap(getParam()), ArrayList.class);
            // Months with no cached entry are skipped, so a range with nothing cached yields an
            // empty list, not a missing key.
            if (localCacheData == null) {
                continue;
            }
            // When isReal is set (calcByAlgoX sets it), the cached value is cast straight to a
            // list of maps. Otherwise CacheManager checks its type first.
            if (getParam().containsKey("isReal")) {
                List<LinkedHashMap> dbCacheData = (List<LinkedHashMap>) localCacheData;
                returnData.addAll(dbCacheData);
            } else {
                returnData.addAll(CacheManager.typeCheckAndReturnData(localCacheData, returnData));
            }
        }
        resultMap.put(fullKey, returnData);
        // Zero-amount filtering runs only on the isReal path. It runs once per call, so the
        // current-period entry is filtered again during the compare pass; the filter gives the
        // same result the second time.
        if (getParam().containsKey("isReal")) {
            filterData(resultMap, cacheKey);
        }
    }


    /**
     * Drops rows whose amount equals ConvertUtil.getOrderAmountInit(), for key and key +
     * "_compare". The element type is judged from the first element only, and the entry is
     * replaced by the filtered list. Values that are not lists, and empty lists, are left
     * untouched.
     */
    protected void filterData(Map<String, Object> resultMap, String key) {
        for (int i = 0; i < 2; i++) {
            String currentKey = (i == 0) ? key : key + "_compare";
            Object filterData = resultMap.get(currentKey);
            if (filterData instanceof List<?>) {
                List<?> dataList = (List<?>) filterData;
                if (!dataList.isEmpty()) {  // 空列表不处理
                    if (dataList.get(0) instanceof SummaryModel) {
                        List<SummaryModel> filteredList = dataList.parallelStream()
                                .filter(obj -> obj instanceof SummaryModel)
                                .map(obj -> (SummaryModel) obj)
                                .filter(obj -> {
                                    BigDecimal totalAmount = obj.getSummaryAmount();
                                    // For SummaryModel rows, a null summary amount also removes
                                    // the row.
                                    return totalAmount != null && totalAmount.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
                                })
                                .collect(Collectors.toList());
                        resultMap.put(currentKey, filteredList);
                    } else if (dataList.get(0) instanceof LinkedHashMap || dataList.get(0) instanceof DynamicObject) {
                        if (dataList.get(0) instanceof LinkedHashMap) {
                            List<LinkedHashMap> filteredList = dataList.parallelStream()
                                    .map(obj -> (LinkedHashMap) obj)
                                    .filter(obj -> {
                                        Object amountValue = obj.get("totalamount");
                                        BigDecimal totalAmount;
                                        // For map and DynamicObject rows, a missing or empty
                                        // "totalamount" counts as zero before the comparison; a
                                        // non-numeric string makes the BigDecimal constructor
                                        // throw.
                                        if (amountValue != null && !StringUtils.isEmpty(amountValue.toString())) {
                                            totalAmount = new BigDecimal(amountValue.toString());
                                        } else {
                                            totalAmount = BigDecimal.ZERO;
                                        }
                                        return totalAmount.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
                                    })
                                    .collect(Collectors.toList());
                            resultMap.put(currentKey, filteredList);
                        } else if (dataList.get(0) instanceof DynamicObject) {
                            List<DynamicObject> filteredList = dataList.parallelStream()
                                    .map(obj -> (DynamicObject) obj)
                                    .filter(obj -> {
                                        Object amountValue = obj.get("totalamount");
                                        BigDecimal totalAmount;
                                        if (amountValue != null && !StringUtils.isEmpty(amountValue.toString())) {
                                            totalAmount = new BigDecimal(amountValue.toString());
                                        } else {
                                            totalAmount = BigDecimal.ZERO;
                                        }
                                        return totalAmount.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
                                    })
                                    .collect(Collectors.toList());
                            resultMap.put(currentKey, filteredList);
                        }
                    }
                }
            }
        }
    }



    /**
     * Loads the current-period lists for all four categories into resultMap.
     */
    public void getCachedDataWithFilters(Map<String, Object> resultMap) {
        for (String key : KEYS) {
            getAndFilterCacheData(resultMap, key, "");
        }
    }

    /**
     * Same as getCachedDataWithFilters, but for the period 12 months earlier, under "_compare"
     * keys.
     */
    public void getCompareDataWithFilters(Map<String, Object> resultMap) {
        for (String key : KEYS) {
            getAndFilterCacheData(resultMap, key, "_compare");
        }
    }

    @Override
    public void dataHandle(Object data) {
        // No data gives an empty result instead of an empty chart.
        if (data == null) {
            super.setDataResult(new HashMap<>());
            return;
        }
        //前四个为本期，后四个为同期
        Map<String, List<Object>> resultMap = (Map<String, List<Object>>) data;
        //获取到所有的数据
        Map<String, Map<String, BigDecimal>> dataMap = processData(resultMap);
        //处理结果
        dealFinalResult(dataMap);
    }

    /**
     * Builds one bar chart per dimension ("all", "company", "dept") and picks the chart title. Org
     * ids are recovered from the map keys by stripping "_compare" and de-duplicating, then
     * resolved to names in a single lookup.
     */
    private void dealFinalResult(Map<String, Map<String, BigDecimal>> dataMap) {
        Map<String, Object> returnMap = new HashMap<>(4);
        List<BigDecimal> allValue = new ArrayList<>(16);
        for (Map.Entry<String, Map<String, BigDecimal>> dataEntry : dataMap.entrySet()) {
            List<Long> orgIdList = dataEntry.getValue().keySet().stream().map(key -> Long.parseLong(key.replace("_compare", ""))).distinct().collect(Collectors.toList());
            Map<Long, String> orgAndNameMap = TripBoardsUtil.getOrganizationInfo(orgIdList);
            List<String> categoryName = new ArrayList<>(16);
            List<BigDecimal> xData = new ArrayList<>(16);
            List<BigDecimal> compareXData = new ArrayList<>(16);
            String key = dataEntry.getKey();
            organizeData(dataEntry.getValue(), orgAndNameMap, categoryName, xData, compareXData);

            //初始化图表配置
            ChartConfig barConfig = getChartConfig(xData, compareXData, categoryName);
            //根据图表配置创建柱状图
            returnMap.put(key, ChartFactory.createChart("BAR", barConfig));
            allValue.addAll(xData);
            allValue.addAll(compareXData);
        }
        //根据金额单位初始化标题的名称
        Set<String> amountUnitSet = new HashSet<>(16);
        // Every amount of every chart, current and prior year, decides the title unit.
        for (BigDecimal amount : allValue) {
            amountUnitSet.add(TripBoardsUtil.getAmountUnit(amount));
        }
        String title = ResManager.loadKDString("商旅总体费用及排名（元）", "TripBoard_12", "fi-er-business", new Object[0]);
        String tenThousandTitle = ResManager.loadKDString("商旅总体费用及排名（万元）", "TripBoard_12_1", "fi-er-business", new Object[0]);
        //根据最后的金额单位来判断，正常是不存在一个页面里面使用多个展示结果
        returnMap.put("all_rank_title", amountUnitSet.size() == 1 ? "tenThousand".equals(new ArrayList<>(amountUnitSet).get(0)) ? tenThousandTitle : title : title);
        super.setDataResult(returnMap);
    }

    /**
     * The current series is named after the year of beginDate and the comparison series after the
     * year 12 months earlier: a beginDate in 2024 gives "2024" against "2023". The functions entry
     * is the path yAxis.axisLabel.formatter.
     */
    private ChartConfig getChartConfig(List<BigDecimal> xData, List<BigDecimal> compareXData, List<String> categoryName) {
        List<Object> funs = new ArrayList<>();
        funs.add("yAxis");
        funs.add("axisLabel");
        funs.add("formatter");
        List<List<Object>> funList = new ArrayList<>();
        funList.add(funs);
        LocalDate beginDate = (LocalDate) getParam().get("beginDate");
        ChartConfig barConfig = new ChartConfig();
        barConfig.setCurrentName(String.valueOf(beginDate.getYear()));
        barConfig.setCurrentData(xData.toArray(new BigDecimal[0]));
        barConfig.setNeedComparison(true);
        barConfig.setComparisonName(String.valueOf(beginDate.minusMonths(12).getYear()));
        barConfig.setComparisonData(compareXData.toArray(new BigDecimal[0]));
        barConfig.setCategoryData(categoryName.toArray());
        barConfig.setFunctions(funList);
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("trigger", "axis");
        toolTipMap.put("show", true);
        barConfig.setTooltipMap(toolTipMap);
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(4);
        legendMap.put("right", "10");
        legendMap.put("itemWidth", 10);
        legendMap.put("itemHeight", 10);
        barConfig.setLegendMap(legendMap);
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
        gridMap.put("bottom", "5");
        gridMap.put("top", "18");
        barConfig.setGridMap(gridMap);
        return barConfig;
    }

    /**
     * Returns the entries ordered by amount, largest first. Equal amounts compare as 0, and
     * List.sort is stable, so ties keep the map's order; for the TreeMaps built here, that is
     * ascending org id.
     */
    private List<Map.Entry<Long, BigDecimal>> sortMap(Map<Long, BigDecimal> orgAndTotalAmountMap) {
        List<Map.Entry<Long, BigDecimal>> list = new ArrayList<>(orgAndTotalAmountMap.entrySet());

        // 使用List.sort()方法和自定义比较器对列表进行排序
        list.sort(new Comparator<Map.Entry<Long, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<Long, BigDecimal> o1, Map.Entry<Long, BigDecimal> o2) {
                // The sign of the difference decides the order. For 500 against 300, the
                // difference is 200, the result is -1, and 500 comes first.
                BigDecimal subtract = o1.getValue().subtract(o2.getValue());
                if (subtract.compareTo(BigDecimal.ZERO) > 0) {
                    return -1;
                } else if (subtract.compareTo(BigDecimal.ZERO) < 0) {
                    return 1;
                }
                return 0;
            }
        });
        return list;
    }

    @SafeVarargs
    private final Map<String, Map<Long, BigDecimal>> dealMap(Map<Long, BigDecimal> orgAndTotalAmountMap, List<Object>... list) {
        Map<String, Object> param = getParam();
        Object rootOrg = param.get("rootOrg");
        if (rootOrg == null) {
            return Collections.emptyMap();
        }
        Iterator<List<Object>> iterator = Arrays.stream(list).collect(Collectors.toList()).iterator();
        while (iterator.hasNext()) {
            List<Object> next = iterator.next();
            if (next.isEmpty()) {
                iterator.remove();
            }
        }
        if (list.length == 0) {
            return Collections.emptyMap();
        }
        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
        // With more than one org selected, the root org is removed from the orgIds set held in the
        // param map, so it does not appear in the ranking. This changes that set for every later
        // reader of the param.
        if (orgIds.size() > 1) {
            orgIds.remove(Long.parseLong(rootOrg.toString()));
        }
        // The four lists are processed in parallel. ConcurrentHashMap.merge keeps each per-org sum
        // atomic, and the plain id sets are guarded by synchronized(this) instead.
        Map<Long, BigDecimal> orgAmountMap = new ConcurrentHashMap<>();
        Set<Long> companyIds = new HashSet<>(16);
        Set<Long> deptIds = new HashSet<>(16);
        Arrays.stream(list).parallel().forEach(dynamicObjects -> {
            if (dynamicObjects.isEmpty()) {
                return;
            }
            Object firstElement = dynamicObjects.get(0);
            // Raw rows carry both a company ("expcommitcomnum") and a department
            // ("expcommitdepnum"). Each row's amount is added to each of the two ids that is
            // selected, so "all" can hold a company and its department with the same spending.
            if (firstElement instanceof LinkedHashMap || firstElement instanceof DynamicObject) {
                if (firstElement instanceof LinkedHashMap) {
                    List<LinkedHashMap> rowMaps = dynamicObjects.parallelStream().map(obj -> (LinkedHashMap) obj).collect(Collectors.toList());
                    for (LinkedHashMap rowMap : rowMaps) {
                        Object company = rowMap.get("expcommitcomnum");
                        long companyId = 0L;
                        long deptId = 0L;
                        // Only Long and Integer ids are read. Any other type, or a missing value,
                        // leaves the id at 0, which counts only if 0 is in orgIds.
                        if (company instanceof Long) {
                            companyId = (Long) company;
                        } else if (company instanceof Integer) {
                            companyId = Long.parseLong(company.toString());
                        }
                        Object dept = rowMap.get("expcommitdepnum");
                        if (dept instanceof Long) {
                            deptId = (Long) dept;
                        } else if (dept instanceof Integer) {
                            deptId = Long.parseLong(dept.toString());
                        }
                        BigDecimal totalamount = rowMap.get("totalamount") != null && !StringUtils.isEmpty(rowMap.get("totalamount").toString()) ? new BigDecimal(rowMap.get("totalamount").toString()) : BigDecimal.ZERO;
                        if (orgIds.contains(companyId)) {
                            orgAmountMap.merge(companyId, totalamount, BigDecimal::add);
                            synchronized (this) {
                                companyIds.add(companyId);
                            }
                        }
                        if (orgIds.contains(deptId)) {
                            orgAmountMap.merge(deptId, totalamount, BigDecimal::add);
                            synchronized (this) {
                                deptIds.add(deptId);
                            }
                        }
                    }
                }
                if (firstElement instanceof DynamicObject) {
                    List<DynamicObject> dynamicObjectList = dynamicObjects.parallelStream().map(obj -> (DynamicObject) obj).collect(Collectors.toList());
                    for (DynamicObject dynamicObject : dynamicObjectList) {
                        Object company = dynamicObject.get("expcommitcomnum");
                        long companyId = 0L;
                        long deptId = 0L;
                        if (company instanceof Long) {
                            companyId = (Long) company;
                        } else if (company instanceof Integer) {
                            companyId = Long.parseLong(company.toString());
                        }
                        Object dept = dynamicObject.get("expcommitdepnum");
                        if (dept instanceof Long) {
                            deptId = (Long) dept;
                        } else if (dept instanceof Integer) {
                            deptId = Long.parseLong(dept.toString());
                        }
                        BigDecimal totalamount = dynamicObject.get("totalamount") != null && !StringUtils.isEmpty(dynamicObject.get("totalamount").toString()) ? new BigDecimal(dynamicObject.get("totalamount").toString()) : BigDecimal.ZERO;
                        if (orgIds.contains(companyId)) {
                            orgAmountMap.merge(companyId, totalamount, BigDecimal::add);
                            synchronized (this) {
                                companyIds.add(companyId);
                            }
                        }
                        if (orgIds.contains(deptId)) {
                            orgAmountMap.merge(deptId, totalamount, BigDecimal::add);
                            synchronized (this) {
                                deptIds.add(deptId);
                            }
                        }
                    }
                }
            } else if (firstElement instanceof SummaryModel) {
                List<SummaryModel> summaryModels = dynamicObjects.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
                for (SummaryModel summaryModel : summaryModels) {
                    long companyId = Long.parseLong(summaryModel.getOrgId());
                    BigDecimal totalamount = summaryModel.getSummaryAmount();
                    String orgtype = summaryModel.getOrgType();
                    if (orgIds.contains(companyId)) {
                        if ("company".equals(orgtype)) {
                            synchronized (this) {
                                companyIds.add(companyId);
                            }
                        }
                        if ("dept".equals(orgtype)) {
                            synchronized (this) {
                                deptIds.add(companyId);
                            }
                        }
                        orgAmountMap.merge(companyId, totalamount, BigDecimal::add);
                    }
                }
            }
        });
        Map<Long, BigDecimal> companyMap = new TreeMap<>();
        Map<Long, BigDecimal> deptMap = new TreeMap<>();
        // Runs after the parallel stream has finished, so the per-org sums are final when they are
        // copied.
        orgAmountMap.forEach((key, value) -> {
            orgAndTotalAmountMap.merge(key, value, BigDecimal::add);

        });
        // Company and dept maps take their sums from the same per-org totals, so an id shows the
        // same amount in "all" and in its own dimension.
        companyIds.forEach(id -> {
            companyMap.merge(id, orgAmountMap.get(id), BigDecimal::add);

        });
        deptIds.forEach(id -> {
            deptMap.merge(id, orgAmountMap.get(id), BigDecimal::add);

        });
        Map<String, Map<Long, BigDecimal>> resultMap = new HashMap<>(8);
        resultMap.put("all", orgAndTotalAmountMap);
        resultMap.put("company", companyMap);
        resultMap.put("dept", deptMap);
        return resultMap;
    }


    /**
     * Turns the eight cached lists into, for each dimension, an ordered map that alternates "id"
     * and "id_compare" amounts for at most ten orgs. The orgs are ranked by current-period
     * spending.
     */
    public Map<String, Map<String, BigDecimal>> processData(Map<String, List<Object>> resultMap) {
        String cachePrefix = RequestContext.get().getCurrUserId() + "";
        Map<String, Map<Long, BigDecimal>> currentMap = new HashMap<>(8);
        Map<String, Map<Long, BigDecimal>> compareMap = new HashMap<>(8);

        // 从resultMap中检索和处理数据
        retrieveAndProcessData(resultMap, cachePrefix, currentMap, compareMap);

        // 对结果进行排序并获取前10条数据
        Map<String, List<Map.Entry<Long, BigDecimal>>> sortedMap = new HashMap<>(16);
        for (Map.Entry<String, Map<Long, BigDecimal>> entry : currentMap.entrySet()) {
            String key = entry.getKey();
            // The top ten come from the current amounts. When the current period has no orgs, they
            // come from the prior-year amounts instead.
            List<Map.Entry<Long, BigDecimal>> sortedEntries = getTopSortedEntries(entry.getValue(), compareMap.get(key), 10);
            sortedMap.put(key, sortedEntries);
        }

        // 构建最终结果
        Map<String, Map<String, BigDecimal>> finalMap = new HashMap<>(8);
        for (Map.Entry<String, List<Map.Entry<Long, BigDecimal>>> sortedEntry : sortedMap.entrySet()) {
            String key = sortedEntry.getKey();
            finalMap.put(key, buildDataMap(currentMap.get(key), compareMap.get(key), sortedEntry.getValue()));
        }

        return finalMap;
    }

    /**
     * Reads the eight lists by their user-prefixed keys and sums each period separately with
     * dealMap. A category missing from the map is passed as null.
     */
    private void retrieveAndProcessData(Map<String, List<Object>> resultMap, String cachePrefix, Map<String, Map<Long, BigDecimal>> currentMap, Map<String, Map<Long, BigDecimal>> compareMap) {
        List<Object> planeList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_PLANE", null);
        List<Object> hotelList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_HOTEL", null);
        List<Object> trainList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_TRAIN", null);
        List<Object> vehicleList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_VEHICLE", null);
        List<Object> comparePlaneList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_PLANE" + "_compare", null);
        List<Object> compareHotelList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_HOTEL" + "_compare", null);
        List<Object> compareTrainList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_TRAIN" + "_compare", null);
        List<Object> compareVehicleList = resultMap.getOrDefault(cachePrefix + "_TRIP_FINANCE_DATA_VEHICLE" + "_compare", null);
        Map<Long, BigDecimal> orgAndTotalAmountMap = new TreeMap<>();
        Map<Long, BigDecimal> compareOrgAndTotalAmountMap = new TreeMap<>();
        // Each dealMap call fills its own TreeMap, which becomes that period's "all" entry.
        currentMap.putAll(dealMap(orgAndTotalAmountMap, planeList, hotelList, trainList, vehicleList));
        compareMap.putAll(dealMap(compareOrgAndTotalAmountMap, comparePlaneList, compareHotelList, compareVehicleList, compareTrainList));
    }

    /**
     * Sorts the chosen map in descending order and keeps the first n entries; fewer than n orgs
     * gives them all.
     */
    private List<Map.Entry<Long, BigDecimal>> getTopSortedEntries(Map<Long, BigDecimal> orgAndTotalAmountMap, Map<Long, BigDecimal> compareOrgAndTotalAmountMap, int n) {
        List<Map.Entry<Long, BigDecimal>> entries = sortMap(!orgAndTotalAmountMap.isEmpty() ? orgAndTotalAmountMap : compareOrgAndTotalAmountMap);
        return entries.stream().limit(n).collect(Collectors.toList());
    }

    /**
     * Interleaves each ranked org's current and prior-year amount in rank order, with zero where
     * an org has no amount. For current {1:500, 2:300} and prior {2:100}, the order is "1"=500,
     * "1_compare"=0, "2"=300, "2_compare"=100.
     */
    private Map<String, BigDecimal> buildDataMap(Map<Long, BigDecimal> orgAndTotalAmountMap, Map<Long, BigDecimal> compareOrgAndTotalAmountMap, List<Map.Entry<Long, BigDecimal>> sortedEntries) {
        Map<String, BigDecimal> dataMap = new LinkedHashMap<>(16);
        for (Map.Entry<Long, BigDecimal> entry : sortedEntries) {
            Long orgId = entry.getKey();
            dataMap.put(orgId.toString(), orgAndTotalAmountMap.getOrDefault(orgId, BigDecimal.ZERO));
            dataMap.put(orgId + "_compare", compareOrgAndTotalAmountMap.getOrDefault(orgId, BigDecimal.ZERO));
        }
        return dataMap;
    }

    /**
     * Splits the interleaved map into the chart lists. Current amounts go to xData together with
     * the org name (null when the org lookup has no name), and "_compare" amounts go to
     * compareXData. The loop stops at the 11th current key, but a "_compare" entry that follows
     * the 10th org is still added.
     */
    public void organizeData(Map<String, BigDecimal> dataMap, Map<Long, String> orgAndNameMap, List<String> categoryName, List<BigDecimal> xData, List<BigDecimal> compareXData) {
        int cycle = 0;
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            if (cycle == 10 && !entry.getKey().endsWith("_compare")) {
                break;
            }
            String key = entry.getKey();
            BigDecimal amount = entry.getValue();
            Long orgId = Long.parseLong(key.replace("_compare", ""));
            if (key.endsWith("_compare")) {
                compareXData.add(amount);
            } else {
                xData.add(amount);
                categoryName.add(orgAndNameMap.get(orgId));
                cycle++;
            }
        }
    }


    /**
     * No database read through the base class; the data comes from the cache or from calcByAlgoX.
     */
    @Override
    public Boolean isNeedDB() {
        return false;
    }


    /**
     * Computes the ranking straight from the summary entities. It sets isReal first, so later
     * cache reads through getAndFilterCacheData also filter zero amounts. It builds one query
     * input per month for each of the four entities, limited to the selected orgs, and sends the
     * result to dealFinalResult.
     */
    @Override
    protected void calcByAlgoX() {
        Map<String, Object> param = getParam();
        param.put("isReal", "flag");
        this.setParam(param);
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        List<OrderSummaryTask.DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate, localEndDate);
        JobSession tripBoards = AlgoX.createSession("TripBoards-Rank-Algox");
        Set<Long> orgIds = (Set<Long>) getParam().get("orgIds");
        // The ids are turned into strings for the "orgid in" filter in getInputs.
        Set<String> paramOrg = orgIds.stream().map(String::valueOf).collect(Collectors.toSet());
        List<Input> planeInputs = getInputs(pairs, "er_plane_summary",paramOrg);
        List<Input> hotelInputs = getInputs(pairs, "er_hotel_summary",paramOrg);
        List<Input> trainInputs = getInputs(pairs, "er_train_summary",paramOrg);
        List<Input> vehicleInputs = getInputs(pairs, "er_vehicle_summary",paramOrg);
        dealFinalResult(startDataX(tripBoards, planeInputs, hotelInputs, trainInputs, vehicleInputs));
    }

    /**
     * Runs the current-period aggregation, then the same query 12 months earlier. The prior-year
     * query is limited to org ids found in any current top-ten list, so the prior-year ranking
     * covers only orgs already ranked in the current period.
     */
    private Map<String, Map<String, BigDecimal>> startDataX(JobSession tripBoards, List<Input> planeInputs, List<Input> hotelInputs, List<Input> trainInputs, List<Input> vehicleInputs) {
        DataSetX dataSetX = tripBoards.fromInput(planeInputs.toArray(new Input[0])).union(tripBoards.fromInput(hotelInputs.toArray(new Input[0]))).union(tripBoards.fromInput(trainInputs.toArray(new Input[0]))).union(tripBoards.fromInput(vehicleInputs.toArray(new Input[0])));
        Map<String, Map<String, BigDecimal>> currentMap = dealDataSetX(dataSetX, tripBoards);
        Map<String, Object> param = getParam();
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        List<OrderSummaryTask.DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate.minusMonths(12), localEndDate.minusMonths(12));
        Set<String> orgIds = currentMap.values().stream()
                .flatMap(entry -> entry.keySet().stream())
                .collect(Collectors.toSet());
        DataSetX compareDataSetX = tripBoards.fromInput(getInputs(pairs, "er_plane_summary",orgIds).toArray(new Input[0])).union(tripBoards.fromInput(getInputs(pairs, "er_hotel_summary",orgIds).toArray(new Input[0]))).union(tripBoards.fromInput(getInputs(pairs, "er_train_summary",orgIds).toArray(new Input[0]))).union(tripBoards.fromInput(getInputs(pairs, "er_vehicle_summary",orgIds).toArray(new Input[0])));
        Map<String, Map<String, BigDecimal>> compareMap = dealDataSetX(compareDataSetX, tripBoards);
        Map<String, Map<String, BigDecimal>> finalMap = new HashMap<>(8);
        for (Map.Entry<String, Map<String, BigDecimal>> entry : currentMap.entrySet()) {
            Map<String, BigDecimal> dataMap = new LinkedHashMap<>(16);
            String key = entry.getKey();
            Map<String, BigDecimal> currentValue = entry.getValue();
            Map<String, BigDecimal> compareValue = compareMap.get(key);
            for (Map.Entry<String, BigDecimal> innerEntry : currentValue.entrySet()) {
                String id = innerEntry.getKey();
                dataMap.put(id, innerEntry.getValue());
                // The order of the current top ten is kept. An org with no row in the prior-year
                // result of the same dimension gets null as its "_compare" value.
                dataMap.put(id + "_compare", compareValue.get(id));
            }
            finalMap.put(key, dataMap);
        }
        return finalMap;
    }

    /**
     * Runs three aggregations over the same selected columns: company rows only, dept rows only,
     * and all rows. Each groups by org id, sums the amount and keeps the ten largest sums. The
     * LinkedHashMaps keep that descending order for the callers.
     */
    private static Map<String, Map<String, BigDecimal>> dealDataSetX(DataSetX dataSetX, JobSession tripBoards) {
        DataSetX allDataSetX = dataSetX.select(new String[]{SUMMARY_AMOUNT_KEY, ORG_KEY, ORG_TYPE});
        DataSetX companySum = allDataSetX.filter(ORG_TYPE + "='company'").groupBy(new String[]{ORG_KEY}).sum(SUMMARY_AMOUNT_KEY).orderBy(new String[]{SUMMARY_AMOUNT_KEY + " desc"}).top(10);
        DataSetX deptSum = allDataSetX.filter(ORG_TYPE + "='dept'").groupBy(new String[]{ORG_KEY}).sum(SUMMARY_AMOUNT_KEY).orderBy(new String[]{SUMMARY_AMOUNT_KEY + " desc"}).top(10);
        DataSetX allSum = allDataSetX.groupBy(new String[]{ORG_KEY}).sum(SUMMARY_AMOUNT_KEY).orderBy(new String[]{SUMMARY_AMOUNT_KEY + " desc"}).top(10);
        // Each result is read through its own commit on the shared session, in the order company,
        // dept, all.
        DataSet companyAlgoXResult = getAlgoXResult(companySum, tripBoards);
        Map<String, BigDecimal> companyMap = new LinkedHashMap<>(16);
        getDataMap(companyAlgoXResult, companyMap);
        DataSet deptAlgoXResult = getAlgoXResult(deptSum, tripBoards);
        Map<String, BigDecimal> deptMap = new LinkedHashMap<>(16);
        getDataMap(deptAlgoXResult, deptMap);
        DataSet allAlgoXResult = getAlgoXResult(allSum, tripBoards);
        Map<String, BigDecimal> allMap = new LinkedHashMap<>(16);
        getDataMap(allAlgoXResult, allMap);
        Map<String, Map<String, BigDecimal>> resultMap = new HashMap<>(16);
        resultMap.put("all", allMap);
        resultMap.put("company", companyMap);
        resultMap.put("dept", deptMap);
        return resultMap;
    }

    /**
     * Copies org id (as a string) and summed amount from each row into the map, in row order, then
     * closes the data set. A repeated org id keeps the last amount.
     */
    private static void getDataMap(DataSet algoXResult, Map<String, BigDecimal> map) {
        for (Row row : algoXResult) {
            BigDecimal summaryAmount = row.getBigDecimal(SUMMARY_AMOUNT_KEY);
            String orgId = row.getString(ORG_KEY);
            map.put(orgId, summaryAmount);
        }
        algoXResult.close();
    }

    /**
     * Builds one query per month range. Each query takes summary rows that start on or after the
     * range start and end on or before its end, for the given orgs, and reads amount, org id and
     * org type.
     */
    private List<Input> getInputs(List<OrderSummaryTask.DateRange> pairs, String formId, Set<String> paramOrg) {
        List<Input> input = new ArrayList<>(16);
        for (OrderSummaryTask.DateRange pair : pairs) {
            QFilter startFilter = new QFilter("summarystart", ">=", pair.getStart());
            QFilter endFilter = new QFilter("summaryend", "<=", pair.getEnd());
            QFilter current = startFilter.and(endFilter);
            QFilter orgFilter = new QFilter("orgid", "in", paramOrg);
            OrmInput ormInput = new OrmInput("this.getClass().getName()", formId, "summaryamount,orgid,orgtype", new QFilter[]{current, orgFilter});
            input.add(ormInput);
        }
        return input;
    }

    /**
     * Binds the aggregation to an output, commits the session with a wait of up to 600 seconds,
     * and reads the output back as a DataSet that the caller must close.
     */
    private static DataSet getAlgoXResult(DataSetX sum, JobSession tripBoards) {
        RowMeta rowMeta = sum.getRowMeta();
        DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);
        sum.output(dataSetOutput);
        tripBoards.commit(600, TimeUnit.SECONDS);
        return tripBoards.readDataSet(dataSetOutput.getId());
    }
}
