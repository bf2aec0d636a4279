/*
 * Builds the plane-ticket cost overview: the query selects plane summary rows for the exact
 * requested period, with an org IN filter when the org list is small enough. dataHandle then keeps
 * rows for the leaf orgs under the selected orgs and turns them into three top-10 bar charts by
 * amount, for all rows, dept rows and the rest. Each bar's amount comes from order strings packed
 * in each row's JSON tag. Afterwards it hands both the filtered and the unfiltered rows, as
 * SummaryModel lists, to a chain of eight plane-index handlers on a worker thread and caches each
 * handler's result. The shared param map carries the LocalDate beginDate that dataHandle writes
 * and that dealRestIndex, filterData and getCacheKeys read.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 机票费用总览
 */
public class TripPlaneCostsOverViewDataProcessHandle extends PlaneDataProcessHandle implements Handle {

    /**
     * Column and JSON key names; getSelectProps, dealRestIndex and getChartData use the same
     * strings as literals instead of these constants.
     */
    public static final String PROPS_KEY = "otherdatasummary_tag";
    public static final String SUMMARY_START = "summarystart";
    public static final String SUMMARY_END = "summaryend";
    public static final String OTHER_NUMS_AND_AMOUNT = "orderNumsAndAmount";

    /**
     * Successor in the handler chain; handleRequest forwards to it, so it must be set before
     * handleRequest is called.
     */
    protected Handle next;

    /**
     * Year-over-year data is switched off for every plane handler, so only the current period is
     * queried.
     */
    public TripPlaneCostsOverViewDataProcessHandle(Map<String, Object> param) {
        super(param);
        // 是否需要同环比数据,机票模块的都不需要
        this.setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneCostsOverViewDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
    }

    @Override
    public String getSelectProps() {
        // These seven columns are exactly the ones dealRestIndex reads when building each
        // SummaryModel.
        return "id,summaryamount,orgid,summarystart,summaryend,orgtype,otherdatasummary_tag";
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Upper bound on the size of the org IN list; it falls back to 10000 when the setting is
        // absent or empty.
        String inThreshold = ConfigurationUtil.getString("orm.opt.in.threshold");
        if (StringUtils.isEmpty(inThreshold)) {
            inThreshold = "10000";
        }
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        LocalDate endDate = (LocalDate) filterMap.get("endDate");
        // Both dates use equality, so only summary rows whose period starts and ends exactly on
        // the requested bounds are returned.
        QFilter startFilter = new QFilter("summarystart", "=", filterMap.get("beginDate"));
        QFilter endFilter = new QFilter("summaryend", "=", endDate);
        QFilter current = startFilter.and(endFilter);
        // With more ids than the threshold, say 12000 against 10000, no org filter is added and
        // every org for the period comes back; dataHandle still narrows the rows to leaf orgs
        // later. Null ids are dropped and the rest are sent as strings.
        if (orgIds != null && orgIds.size() <= Integer.parseInt(inThreshold)) {
            this.setOrgFilter(Boolean.TRUE);
            current.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        }
        return new QFilter[]{current};
    }

    @Override
    public void dataHandle(Object data) {
        // Even without data, the follow-up indices are scheduled with empty lists, so the eight
        // chained handlers still run.
        if (data == null){
            ThreadService.execute(() -> dealRestIndex(new ArrayList<>(), new ArrayList<>()), TaskType.ER_LOG_TASK);
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>) data;
        // 获取当前周期的结果集
        List<DynamicObject> convertData = (List<DynamicObject>) resultMap.get("current");
        // An empty current-period list is treated like null data: no chart result is set, but the
        // follow-up indices still run.
        if (convertData.isEmpty()){
            ThreadService.execute(() -> dealRestIndex(new ArrayList<>(), new ArrayList<>()), TaskType.ER_LOG_TASK);
            return;
        }
        Map<String, Object> param = this.getParam();
        // 这里把date转换成LocalDate
        Date date = (Date) param.get("originBeginDate");
        LocalDate localDate = TripBoardsUtil.convertDateToLocalDate(date);
        param.put("beginDate", localDate);
        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
        Set<Long> nextLevelOrgIds = getNextLevelOrgIds(orgIds);
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        // Inclusive month count; a range from the first of January to the end of December gives 11
        // + 1 = 12, which counts as the full-year overview.
        long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
        // ⚠️注意这里的两份数据，一份原始的，一份过滤一年的，这里的原始数据只用来做其他指标的计算，所以不需要过滤组织
        List<DynamicObject> filterData;
        // 这里还需要筛选一下数据，如果是总览，则需要筛选不用过滤数据
        if (12 == between) {
            // For a 12-month range every returned row is kept; otherwise only rows whose start and
            // end match one of the monthly ranges survive.
            filterData = convertData;
        } else {
            // filterData顾名思义是要拿来做chart数据的，所以需要过滤组织
            filterData = filterData(param, convertData);
        }
        // Keeps only rows of leaf orgs under the selection, which also removes extra orgs the
        // query let through when the IN filter was skipped.
        filterData = filterData.stream().filter(obj -> nextLevelOrgIds.contains(obj.getLong("orgid"))).collect(Collectors.toList());
        // Dept rows are those whose orgtype equals "dept" ignoring case; companyData is everything
        // else, whatever its orgtype.
        List<DynamicObject> deptData = filterData.stream().filter(obj -> "dept".equalsIgnoreCase(obj.getString("orgtype"))).collect(Collectors.toList());
        List<DynamicObject> companyData = new LinkedList<>(filterData);
        HashSet<DynamicObject> deptSet = new HashSet<>(deptData);
        companyData.removeIf(deptSet::contains);
        // 这个是getChartData的配置项
        ChartConfig barConfig = getChartData(filterData, nextLevelOrgIds);
        Map<String, Object> allChartData = ChartFactory.createChart("BAR", barConfig);
        ChartConfig deptBarConfig = getChartData(deptData, nextLevelOrgIds);
        Map<String, Object> deptChartData = ChartFactory.createChart("BAR", deptBarConfig);
        ChartConfig companyBarConfig = getChartData(companyData, nextLevelOrgIds);
        Map<String, Object> companyChartData = ChartFactory.createChart("BAR", companyBarConfig);
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("all", allChartData);
        returnMap.put("dept", deptChartData);
        returnMap.put("company", companyChartData);
        this.setDataResult(returnMap);
        // Effectively-final copy so the lambda can capture the reassigned list; the follow-up work
        // runs asynchronously after the chart result has already been set.
        List<DynamicObject> finalFilterData = filterData;
        ThreadService.execute(() -> dealRestIndex(finalFilterData, convertData), TaskType.ER_LOG_TASK);
    }

    /**
     * Turns rows into SummaryModel, builds eight handlers each with its own copy of the params,
     * links them in a fixed order and walks the chain, caching every handler's result under its
     * user-prefixed keys.
     */
    private void dealRestIndex(List<DynamicObject> originFilterData, List<DynamicObject> originAllData) {
        Map<String, Object> param = getParam();
        IPageCache pageCache = getPageCache();
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
        // ⚠️注意这里的两份数据，一份原始的，一份过滤一年的，这里的原始数据只用来做其他指标的计算，所以不需要过滤组织
        List<SummaryModel> allData = originAllData.parallelStream().map(dynamicObject -> {
            return new SummaryModel(dynamicObject.getLong("id"), dynamicObject.getBigDecimal("summaryamount"), dynamicObject.getString("orgid"), dynamicObject.getDate("summarystart"), dynamicObject.getDate("summaryend"), dynamicObject.getString("orgtype"), dynamicObject.getString("otherdatasummary_tag"));
        }).collect(Collectors.toList());
        List<SummaryModel> filterData;
        // For a full year, the filtered list handed to the chain is the unfiltered current-period
        // data, not the leaf-org-filtered rows.
        if (12 == between) {
            filterData = allData;
        } else {
            filterData = originFilterData.parallelStream().map(dynamicObject -> {
                return new SummaryModel(dynamicObject.getLong("id"), dynamicObject.getBigDecimal("summaryamount"), dynamicObject.getString("orgid"), dynamicObject.getDate("summarystart"), dynamicObject.getDate("summaryend"), dynamicObject.getString("orgtype"), dynamicObject.getString("otherdatasummary_tag"));
            }).collect(Collectors.toList());
        }
        // Each handler gets a separate copy because putParam writes the same three keys and would
        // otherwise overwrite an earlier handler's values.
        Map<String, Object> newParam = new HashMap<>(param);
        Map<String, Object> planeReverSalMap = putParam(newParam, "trip_plane_reversal_percent", "trip_plane_reversal_result", "OVER_TRIP_PLANE_REVERSAL");
        Handle first = new TripPlaneChangeAndRefundAnalyseDataProcessHandle(planeReverSalMap);
        Map<String, Object> planeAmountMap = putParam(getNewParam(param), "trip_plane_amount_percent", "trip_plane_amount_result", "OVER_TRIP_PLANE_AMOUNT");
        Handle second = new TripPlaneAmountDataProcessHandle(planeAmountMap);
        Map<String, Object> takeOffTimeMap = putParam(getNewParam(param), "trip_plane_takeofftime_percent", "trip_plane_takeofftime_result", "OVER_TRIP_PLANE_TAKEOFFTIME");
        Handle third = new TripPlaneTakeOffTimeDataProcessHandle(takeOffTimeMap);
        Map<String, Object> disCountMap = putParam(getNewParam(param), "trip_plane_discount_percent", "trip_plane_discount_result", "OVER_TRIP_PLANE_AVERAGE_DISCOUNT");
        Handle fourth = new TripPlaneAverageDiscountDataProcessHandle(disCountMap);
        Map<String, Object> bookInAdvancedMap = putParam(getNewParam(param), "trip_plane_bookinadvanced_percent", "trip_plane_bookinadvanced_result", "OVER_TRIP_PLANE_BOOKINADVANCED");
        Handle fifth = new TripPlaneBookInAdvanceDataProcessHandle(bookInAdvancedMap);
        Map<String, Object> popularAirMap = putParam(getNewParam(param), "trip_plane_popular_air_percent", "trip_plane_popularair_result", "OVER_TRIP_PLANE_POPULARAIR ");
        Handle sixth = new TripPlanePopularAirDataProcessHandle(popularAirMap);
        Map<String, Object> fullTicketMap = putParam(getNewParam(param), "trip_plane_fullticket_percent", "trip_plane_fullticket_result", "OVER_TRIP_PLANE_FULLTICKET");
        Handle seventh = new TripPlaneFullTicketDataProcessHandle(fullTicketMap);
        Map<String, Object> deptRankMap = putParam(getNewParam(param), "trip_plane_deptrank_percent", "trip_plane_deptrank_result", "OVER_TRIP_PLANE_DEPTRANK");
        Handle eighth = new TripPlaneDeptRankDataProcessHandle(deptRankMap);
        // Link order fixes the order in which the loop below runs the handlers: reversal, amount,
        // take-off time, discount, book-in-advance, popular routes, full ticket, dept rank.
        first.setNext(second);
        second.setNext(third);
        third.setNext(fourth);
        fourth.setNext(fifth);
        fifth.setNext(sixth);
        sixth.setNext(seventh);
        seventh.setNext(eighth);
        // The loop itself visits every handler and stores each result with that handler's own
        // request params; it stops after eighth, whose next was never set.
        while (first != null) {
            Object result = first.handleRequest(filterData, allData, pageCache);
            dataCachePut(result, first.getRequestParam());
            first = first.getNext();
        }
    }

    private static Map<String, Object> getNewParam(Map<String, Object> param) {
        return new HashMap<>(param);
    }

    private static Map<String, Object> putParam(Map<String, Object> paramMap, String percentKey, String resultKey, String overFlag) {
        // Keys are scoped per user, so a user id of 100 turns "trip_plane_amount_percent" into
        // "100_trip_plane_amount_percent".
        String prefix = RequestContext.get().getCurrUserId() + "_";
        paramMap.put("percentKey", prefix + percentKey);
        paramMap.put("resultKey", prefix + resultKey);
        paramMap.put("overFlag", prefix + overFlag);
        return paramMap;
    }

    /**
     * Sums paid amounts per org from the order strings in each row's tag, then sorts orgs by
     * amount descending and keeps the top 10 bars.
     */
    private static ChartConfig getChartData(List<DynamicObject> filterData, Set<Long> nextLevelOrgIds) {
        // groupingBy on a parallel stream gives an unordered map, so orgMap below is a TreeMap
        // keyed by org id to fix the iteration order.
        Map<Long, List<DynamicObject>> groupData = filterData.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("orgid")));
        // key为组织，item1是金额,item2是订单数
        Map<Long, Tuple<BigDecimal, Integer>> orgMap = new TreeMap<>();
        // Only tickets in these three states count towards the amount and the order count.
        List<String> ticketStatusList = new ArrayList<>(Arrays.asList("USED", "UNUSED", "CHANGED"));
        for (Map.Entry<Long, List<DynamicObject>> entry : groupData.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            BigDecimal totalAmount = BigDecimal.ZERO;
            Integer orderNumCount = 0;
            // Collected into a set so that the same order string in several rows of one org is
            // counted only once.
            Set<String> allOrderInfoSet = new HashSet<>();
            List<String> summaryTag = group.parallelStream().map(dynamicObject -> {
                return dynamicObject.getString("otherdatasummary_tag");
            }).collect(Collectors.toList());
            for (String s : summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            for (String orderInfo : allOrderInfoSet) {
                //orgId、订单实付金额、票号、订单编号，供应商流水号，票状态。
                String[] info = orderInfo.split("\\$");
                int length = info.length;
                String ticketsStatus = length >= 6 ? info[5] : "unknown";
                if (ticketStatusList.contains(ticketsStatus)) {
                    String totalamountStr = length >= 2 ? info[1] : "0";
                    // A non-numeric amount field makes parseDouble throw NumberFormatException and
                    // aborts the whole chart.
                    totalAmount = totalAmount.add(BigDecimal.valueOf(Double.parseDouble(totalamountStr)));
                    orderNumCount++;
                }
            }
            orgMap.put(orgId, Tuple.create(totalAmount, orderNumCount));
        }
        // Descending by amount only; the sort is stable on this ordered stream, so orgs with equal
        // amounts keep ascending org-id order from the TreeMap. The order count in item2 is not
        // used by the chart.
        List<Map.Entry<Long, Tuple<BigDecimal, Integer>>> finalData = orgMap.entrySet().stream().sorted(new Comparator<Map.Entry<Long, Tuple<BigDecimal, Integer>>>() {
            @Override
            public int compare(Map.Entry<Long, Tuple<BigDecimal, Integer>> o1, Map.Entry<Long, Tuple<BigDecimal, Integer>> o2) {
                if (o2.getValue().item1.compareTo(o1.getValue().item1) > 0) {
                    return 1;
                } else if (o2.getValue().item1.compareTo(o1.getValue().item1) < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }).collect(Collectors.toList());
        finalData = finalData.stream().limit(10).collect(Collectors.toList());
        // Names are fetched for the whole leaf set, not just the ten bars, and each bar's category
        // label is looked up by its org id.
        Map<Long, String> orgAndNameMap = TripBoardsUtil.getOrganizationInfo(new ArrayList<>(nextLevelOrgIds));
        List<BigDecimal> xData = new ArrayList<>(16);
        List<String> categoryName = new ArrayList<>(16);
        for (Map.Entry<Long, Tuple<BigDecimal, Integer>> finalDatum : finalData) {
            xData.add(finalDatum.getValue().item1);
            categoryName.add(orgAndNameMap.get(finalDatum.getKey()));
        }
        // One property path, yAxis → axisLabel → formatter, is handed to the chart config as its
        // function list.
        List<Object> funs = new ArrayList<>();
        funs.add("yAxis");
        funs.add("axisLabel");
        funs.add("formatter");
        List<List<Object>> funList = new ArrayList<>();
        funList.add(funs);
        ChartConfig barConfig = new ChartConfig();
        barConfig.setCurrentName(ResManager.loadKDString("月结金额", "TripBoard_4", "fi-er-business"));
        barConfig.setCurrentData(xData.toArray(new BigDecimal[0]));
        barConfig.setCategoryData(categoryName.toArray());
        barConfig.setFunctions(funList);
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("trigger", "axis");
        toolTipMap.put("show", true);
        barConfig.setTooltipMap(toolTipMap);
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(4);
        legendMap.put("right", "20");
        legendMap.put("itemWidth", 10);
        legendMap.put("itemHeight", 10);
        barConfig.setLegendMap(legendMap);
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
        gridMap.put("bottom", "15");
        gridMap.put("right", "20");
        gridMap.put("top", "18");
        barConfig.setGridMap(gridMap);
        return barConfig;
    }

    /**
     * Returns the children of every selected org, minus any selected org that has children.
     */
    private static Set<Long> getNextLevelOrgIds(Set<Long> orgIds) {
        Set<Long> nextLevelOrgIds = new HashSet<>();
        Set<Long> hasNextLevelOrgIds = new HashSet<>();
        // 获取下级
        OrgTreeBuilder instance = OrgTreeBuilder.getInstance();
        for (Long orgId : orgIds) {
            // If the lookup for org A returns {A, B, C}, A goes into hasNextLevelOrgIds and only B
            // and C remain; a selected org D returning just {D} stays. Only the selected orgs are
            // checked, so a child B with children of its own is kept.
            Set<Long> childById = instance.getChildById(orgId, instance, Boolean.TRUE);
            if (childById.size() > 1) {
                hasNextLevelOrgIds.add(orgId);
            }
            nextLevelOrgIds.addAll(childById);
        }
        // 这里去掉有下级的
        nextLevelOrgIds.removeAll(hasNextLevelOrgIds);
        return nextLevelOrgIds;
    }

    @Override
    public String getCacheKey() {
        // Per-user base key; getCacheKeys appends a per-month suffix to it.
        return RequestContext.get().getCurrUserId() + "_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY";
    }


    /**
     * Keeps rows whose start and end equal a monthly range exactly, appended in range order; a row
     * that matches no range is dropped. The full list is scanned once per month.
     */
    private static List<DynamicObject> filterData(Map<String, Object> param, List<DynamicObject> convertData) {
        LocalDate localDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        List<OrderSummaryTask.DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(localDate, localEndDate);
        // 按每个月的区间筛选数据
        List<DynamicObject> filterData = new ArrayList<>(16);
        for (OrderSummaryTask.DateRange dateRange : monthlyDateRanges) {
            LocalDate start = dateRange.getStart();
            LocalDate end = dateRange.getEnd();
            filterData.addAll(convertData.parallelStream().filter(obj -> TripBoardsUtil.convertDateToLocalDate(obj.getDate("summarystart")).equals(start) && TripBoardsUtil.convertDateToLocalDate(obj.getDate("summaryend")).equals(end)).collect(Collectors.toList()));
        }
        return filterData;
    }

    protected List<String> getCacheKeys(Map<String, Object> param) {
        LocalDate localDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        List<OrderSummaryTask.DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(localDate, localEndDate);
        List<String> keys = new ArrayList<>(16);
        for (OrderSummaryTask.DateRange monthlyDateRange : monthlyDateRanges) {
            LocalDate start = monthlyDateRange.getStart();
            LocalDate end = monthlyDateRange.getEnd();
            int year = start.getYear();
            int monthValue = start.getMonthValue();
            int dayOfMonth = start.getDayOfMonth();
            // Month and day are not zero-padded, so month 3, day 1 of year Y becomes "Y-3-1". The
            // final key is the user key followed by "Y-3-1-Y-3-31".
            String startKey = year + "-" + monthValue + "-" + dayOfMonth;
            int endYear = end.getYear();
            int endMonthValue = end.getMonthValue();
            int endDayOfMonth = end.getDayOfMonth();
            String endKey = endYear + "-" + endMonthValue + "-" + endDayOfMonth;
            keys.add(getCacheKey() + startKey + "-" + endKey);
        }
        return keys;
    }

    protected List<Object> getCacheData(List<String> cacheKeys) {
        ConcurrentLinkedQueue<Object> returnData = new ConcurrentLinkedQueue<>();
        // Keys are visited in order; each cached value goes through CacheManager's type check
        // before being appended, with a fresh list as the fallback.
        cacheKeys.forEach(cacheKey -> {
            List<Object> convertData = new ArrayList<>(16);
            Object localCacheData = CacheManager.getLocalCacheData(cacheKey, getPageQueryMap(getParam()), ArrayList.class);
            returnData.addAll(CacheManager.typeCheckAndReturnData(localCacheData, convertData));
        });
        return new ArrayList<>(returnData);
    }

    protected List<SummaryModel> getOtherSummaryTag(List<Long> summaryIdList) {
        // 分100000条去捞取一次数据
        List<List<Long>> partition = Lists.partition(summaryIdList, 100000);
        ConcurrentLinkedQueue<SummaryModel> result = new ConcurrentLinkedQueue<>();
        CountDownLatch count = new CountDownLatch(partition.size());
        for (List<Long> ids : partition) {
            ThreadService.execute(() -> {
                try {
                    DynamicObjectCollection dbSummaryTag = QueryServiceHelper.query("er_plane_summary", "otherdatasummary_tag,id,summarystart,summaryend,orgtype,orgid", new QFilter[]{new QFilter("id", "in", ids)});
                    result.addAll(dbSummaryTag.parallelStream().map(obj -> {
                        return new SummaryModel(obj.getString("otherdatasummary_tag"), obj.getLong("id"), obj.getDate("summarystart"), obj.getDate("summaryend"), obj.getString("orgtype"), obj.getString("orgid"));
                    }).collect(Collectors.toList()));

                } finally {
                    // Counting down in finally releases the wait even when a batch query throws;
                    // that batch's rows are then simply missing from the result.
                    count.countDown();
                }
            }, TaskType.ER_LOG_TASK, RequestContext.get());
        }
        try {
            count.await();
        } catch (InterruptedException e) {
            // If interrupted while waiting, an empty list is returned and any rows already
            // collected are discarded.
            return new ArrayList<>(16);
        }
        // Rows arrive in completion order across batches, so the result order is not stable.
        return new ArrayList<>(result);
    }

    @Override
    public Boolean getNeedCache() {
        // Caching is switched off for this handler.
        return Boolean.FALSE;
    }

    @Override
    public void setNext(Handle next) {
        this.next = next;

    }

    /**
     * 获取下一个处理器
     *
     * @return 下一个处理器
     */
    @Override
    public Handle getNext() {
        return this.next;
    }

    /**
     * 处理请求
     *
     * @param filterData 过滤后的数据
     * @param allData    所有的数据
     * @param pageCache  页面缓存
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // The successor's return value is ignored; this handler returns its own result, which is
        // the chart map that dataHandle stored, if dataHandle ran.
        this.next.handleRequest(filterData, allData, pageCache);
        return getDataResult();
    }

    @Override
    public Map<String, Object> getRequestParam() {
        // These are the params dealRestIndex passes to dataCachePut after this handler's result is
        // produced.
        return getParam();
    }
}
