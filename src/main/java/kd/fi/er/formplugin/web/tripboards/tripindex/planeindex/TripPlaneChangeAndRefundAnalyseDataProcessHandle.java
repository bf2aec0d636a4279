/*
 * Builds the plane refund and change analysis: headline losses, counts and rates, plus monthly
 * line charts of refund and change order counts. dataHandle widens the requested period back to
 * twelve months, loads cached summaries for that window, then narrows them to the requested months
 * with getFilterData. finalDataDeal sends the narrowed list to dealData for the figures and the
 * whole window to dealChartData, once per chart key. Until results are computed, the data result
 * is a shared placeholder map of dashes. Because getZipper returns TRUE here, handleRequest is the
 * path that computes.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 机票退改签分析数据处理
 */
public class TripPlaneChangeAndRefundAnalyseDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle implements Handle {

    /**
     * Placeholder figures shown as "-". Both constructors and the empty-cache branch install this
     * same map instance as the data result.
     */
    static Map<String, Object> DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE = new HashMap<>(16);
    private static final String JSON_REFUND_KEY = "refundanlyse";
    private static final String JSON_CHANGE_KEY = "changeanlyse";
    static {
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_refund_loss", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_refund_rate", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_refund_num", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_changes_loss", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_changes_rate", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_changes_num", "-");
    }

    public TripPlaneChangeAndRefundAnalyseDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.FALSE);
        this.setDataResult(DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE);
    }

    public TripPlaneChangeAndRefundAnalyseDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
        this.setDataResult(DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    @Override
    public void dataHandle(Object data) {
        if (this.getZipper()) {
            return;
        }
        Map<String, Object> param = this.getParam();
        Map<String, Object> newParam = new HashMap<>(param);
        LocalDate localDate  = (LocalDate) newParam.get("beginDate");
        LocalDate localEndDate  = (LocalDate) newParam.get("endDate");
        // The month count is inclusive: MONTHS.between counts whole months and one is added. When
        // the count is not 12, beginDate in a copy of the parameters moves back by the shortfall.
        // For a range covering three months, between becomes 3 and the begin date moves nine
        // months earlier, so the cache key spans twelve months for the charts. The original param
        // stays unchanged for the later filter.
        long between = ChronoUnit.MONTHS.between(localDate, localEndDate);
        between = between + 1;
        // 不足12个月时，向前补齐到12个月
        if (between!=12) {
            newParam.put("beginDate",localDate.minusMonths(12-between));
        }
        List<Object> convertData = this.getCacheData(this.getCacheKeys(newParam));
        if (convertData.isEmpty()) {
            this.setDataResult(DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE);
            return;
        }
        List<SummaryModel> summaryModels = convertData.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());

        summaryModels =  getOtherSummaryTag(summaryModels.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));
        List<SummaryModel> filterData;
        // With exactly twelve months the window equals the request. Otherwise the summaries are
        // cut back to the requested months, so the figures cover the request while the charts use
        // the whole window.
        if(between==12) {
            filterData = summaryModels;
        }else {
            filterData = getFilterData(param, summaryModels);
        }

        finalDataDeal(filterData, summaryModels);
    }

    /**
     * Figures go under flexData, the refund chart under command and the change chart under
     * commandChange.
     */
    private void finalDataDeal(List<SummaryModel> filterData,  List<SummaryModel> summaryModels) {
        Map<String, Object> returnMap =  new HashMap<>(16);
        Map<String, Object> resultMap =  new HashMap<>(16);
        this.dealData(filterData, resultMap);
        returnMap.put("flexData", resultMap);
        Map<String, Object> refundAnlyseChartMap = this.dealChartData(summaryModels, JSON_REFUND_KEY);
        Map<String, Object> changeAnlyseChartMap = this.dealChartData(summaryModels, JSON_CHANGE_KEY);
        returnMap.put("command",refundAnlyseChartMap);
        returnMap.put("commandChange",changeAnlyseChartMap);
        this.setDataResult( returnMap);
    }

    /**
     * Keeps a summary only when its start and end dates both equal one of the monthly ranges from
     * getMonthlyDateRanges for the requested period. Summaries spanning any other period are
     * dropped. The full list is scanned once per range, and the results follow range order.
     */
    protected static List<SummaryModel> getFilterData(Map<String, Object> param, List<SummaryModel> convertData) {
        LocalDate beginDate = (LocalDate) param.get("beginDate");
        LocalDate endDate = (LocalDate) param.get("endDate");
        List<OrderSummaryTask.DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, endDate);
        // 结果
        List<SummaryModel> filterData = new ArrayList<>(16);
        // 按月份区间筛选
        for (OrderSummaryTask.DateRange dateRange : monthlyDateRanges) {
            LocalDate start = dateRange.getStart();
            LocalDate end = dateRange.getEnd();
            filterData.addAll(convertData.parallelStream().filter(obj -> TripBoardsUtil.convertDateToLocalDate(obj.getSummaryStart()).equals(start)
                    && TripBoardsUtil.convertDateToLocalDate(obj.getSummaryEnd()).equals(end)
            ).collect(Collectors.toList()));
        }
        return filterData;
    }

    /**
     * 差旅订单智能分析——图表数据
     */
    private Map<String, Object> dealChartData(List<SummaryModel> convertData, String jsonKey) {

        // Groups order entries by the year and month of each summary's end date. Summaries without
        // other-summary text or without the orderNumsAndAmount key are skipped. Entry sets falling
        // in the same month are merged, so a repeated entry string counts once per month.
        Map<String, Set<String>> dataMap = convertData.parallelStream()
                .map(obj -> {
                    String otherSummary = obj.getOtherSummary();
                    if (otherSummary == null)
                        return null;
                    JSONObject otherSummaryJson = JSONObject.parseObject(otherSummary);
                    if (otherSummaryJson == null || !otherSummaryJson.containsKey("orderNumsAndAmount"))
                        return null;
                    JSONArray orderArray = otherSummaryJson.getJSONArray("orderNumsAndAmount");
                    Set<String> dataSet = new HashSet<>();
                    if (orderArray != null) {
                        dataSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
                    }
                    Date time = obj.getSummaryEnd();
                    LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
                    String key = date.getYear() + "_" + date.getMonthValue();
                    return new AbstractMap.SimpleEntry<>(key, dataSet);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue, (existingSet, newSet) -> {
                    existingSet.addAll(newSet);
                    return existingSet;
                }, ConcurrentHashMap::new));

        // Months are sorted numerically by year and then month, so month 10 follows month 9 rather
        // than month 1 as string order would give.
        List<ThreeTuple<Integer, Integer, Set<String>>> returnData = dataMap.entrySet()
                .stream()
                .map(entry -> {
                    String[] yearAndMonth = entry.getKey().split("_");
                    return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]), entry.getValue());
                })
                .sorted(Comparator.<ThreeTuple<Integer, Integer, Set<String>>>comparingInt(th -> th.item1)
                        .thenComparingInt(th -> th.item2))
                .collect(Collectors.toList());

        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");

        // Each label joins the year, the localized year suffix, the month and the localized month
        // suffix. The LinkedHashSet keeps the sorted order for the x axis. Only months that have
        // summaries appear; absent months get no zero-filled point.
        Set<String> xAxisDataSet = new LinkedHashSet<>(16);
        xAxisDataSet.addAll(returnData.stream()
                .map(obj -> obj.item1 + yearSuffix + obj.item2 + suffix)
                .collect(Collectors.toList()));
        Map<String, Integer> monthDataMap = returnData.stream()
                .collect(Collectors.toMap(tuple -> tuple.item1 + yearSuffix + tuple.item2 + suffix,
                        tuple -> {
                            Set<String> item3 = tuple.item3;
                            int totalOrderNum = 0;
                            String type ="";

                            // The chart key selects the type code to count: the refund key counts
                            // entries whose seventh field is "T", and the change key counts "G".
                            // Entries with fewer than seven fields are read as unknown and never
                            // match either code.
                            switch (jsonKey) {
                                case JSON_REFUND_KEY:
                                    type = "T";
                                    break;
                                case JSON_CHANGE_KEY:
                                    type = "G";
                                    break;
                                default:
                                    break;
                            }

                            for (String orderInfo : item3) {
                                String[] info = orderInfo.split("\\$");
                                int length = info.length;
                                String orderType = length >= 7 ? info[6] : "unknown";
                                if (type.equals(orderType)) {
                                    totalOrderNum++;
                                }
                            }
                            return totalOrderNum;
                        },
                        Integer::sum
                ));
        // Values are looked up by label in x-axis order, so each point lines up with its month.
        // getOrDefault supplies 0 for a label with no count.
        List<Object> orderNumData = xAxisDataSet.stream()
                .map(month -> monthDataMap.getOrDefault(month, 0))
                .collect(Collectors.toList());
        JSONArray jsonArray = new JSONArray();
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "line");
        jsonObject.put("data", orderNumData);
        jsonObject.put("smooth", true);
        jsonObject.put("symbol", "emptyCircle");
        jsonObject.put("symbolSize", "8");
        JSONObject areaStyle = new JSONObject();
        JSONObject colorStyle = new JSONObject();
        colorStyle.put("type", "linear");
        colorStyle.put("x", "0");
        colorStyle.put("y", "0");
        colorStyle.put("x2", "0");
        colorStyle.put("y2", "1");
        JSONArray colorStops = new JSONArray();
        JSONObject stopFirst = new JSONObject();
        stopFirst.put("offset", "0");
        stopFirst.put("color", "#29C392");
        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset", "1");
        stopSecond.put("color", "rgba(41,195,146,0.00)");
        colorStops.add(stopFirst);
        colorStops.add(stopSecond);
        colorStyle.put("colorStops", colorStops);
        areaStyle.put("color", colorStyle);
        jsonObject.put("areaStyle", areaStyle);

        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#3FEEBF");
        jsonObject.put("lineStyle", itemJson);

        itemJson = new JSONObject();
        itemJson.put("color", "#3FEEBF");
        jsonObject.put("itemStyle", itemJson);
        jsonArray.add(jsonObject);
        // The single smooth series is drawn without a legend. The y axis is named for order count,
        // the x axis is a category axis of the month labels, and ChartFactory builds the chart
        // with the LINE type.
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);
        Map<String, Object> legendMap = new HashMap<>(4);
        legendMap.put("show", false);
        barConfig.setLegendMap(legendMap);

        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        yAxisMap.put("name",ResManager.loadKDString("订单数",
                "TripBoard_1",
                "fi-er-business"));
        barConfig.setyAxisMap(yAxisMap);
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        xAxisMap.put("data", xAxisDataSet);
        barConfig.setxAxisMap(xAxisMap);
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        barConfig.setTooltipMap(toolTipMap);
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
        gridMap.put("bottom", "15");
        gridMap.put("top", "30");
        barConfig.setGridMap(gridMap);
        return ChartFactory.createChart("LINE", barConfig);
    }

    private void dealData(List<SummaryModel> filterData, Map<String, Object> resultMap) {
        int totalOriginOrderNum = 0;
        int totalRefundOrderNum = 0;
        int totalChangedOrderNum = 0;
        BigDecimal changeTotalLoss = BigDecimal.ZERO;
        BigDecimal refundTotalLoss = BigDecimal.ZERO;

        // As in the charts, sets collapse identical summaries and identical entries across the
        // whole filtered list before any counting.
        Set<String> summaryTag = filterData.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
        Set<String> allOrderInfoSet = summaryTag.stream()
                .map(JSON::parseObject)
                .filter(jsonObject -> jsonObject != null && jsonObject.getJSONArray("orderNumsAndAmount") != null)
                .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
                .map(String::valueOf)
                .collect(Collectors.toSet());

        // Each entry becomes an OrderLoss according to its type code at index 6. "T" takes a
        // refund amount from index 4, "G" takes a change amount from index 3, "O" adds only a
        // count, and anything else yields a zero record. Grouping by code sums amounts and counts
        // per code. An amount field that is not a valid decimal makes the BigDecimal constructor
        // throw NumberFormatException.
        Map<String, OrderLoss> lossMap = allOrderInfoSet.stream()
                .map(orderInfo -> {
                    String[] info = orderInfo.split("\\$");
                    int length = info.length;
                    String orderType = length >= 7 ? info[6] : "unknown";

                    if ("T".equals(orderType)) {
                        String refundAmountStr = info[4];
                        return new OrderLoss(orderType, "0", refundAmountStr, 1);
                    } else if ("G".equals(orderType)) {
                        String changedAmountStr = info[3];
                        return new OrderLoss(orderType, changedAmountStr, "0", 1);
                    } else if ("O".equals(orderType)) {
                        return new OrderLoss(orderType, "0", "0", 1);
                    } else {
                        return new OrderLoss("unknown", "0","0", 0);
                    }
                })
                .collect(Collectors.groupingBy(OrderLoss::getOrderType, Collectors.reducing(new OrderLoss("unknown", "0", "0", 0), OrderLoss::add)));


        // 从 lossMap 中提取数据
        OrderLoss originLoss = lossMap.getOrDefault("O", new OrderLoss("O", "0", "0", 0));
        OrderLoss changedLoss = lossMap.getOrDefault("G", new OrderLoss("G", "0", "0", 0));
        OrderLoss refundLoss = lossMap.getOrDefault("T", new OrderLoss("T", "0", "0", 0));

        totalOriginOrderNum = originLoss.getOrderNum();
        changeTotalLoss =changedLoss.getChangeAmount();
        totalChangedOrderNum = changedLoss.getOrderNum();
        refundTotalLoss = refundLoss.getRefundAmount();
        totalRefundOrderNum = refundLoss.getOrderNum();

        // Losses pass through numberFormatter and digitalProcess and are replaced by zero when the
        // result is null. The raw totals also go to getNewAmountTitle together with both the yuan
        // and the ten-thousand-yuan title texts.
        BigDecimal changedFormatter = TripBoardsUtil.digitalProcess(TripBoardsUtil.numberFormatter(changeTotalLoss));
        BigDecimal refundFormatter = TripBoardsUtil.digitalProcess(TripBoardsUtil.numberFormatter(refundTotalLoss));
        resultMap.put("p_changes_loss_title", getNewAmountTitle(Double.parseDouble(String.valueOf(changeTotalLoss == null ? 0d : changeTotalLoss)), ResManager.loadKDString("改签损失（元）", "TripBoard_3", "fi-er-business"), ResManager.loadKDString("改签损失（万元）", "TripBoard_3_1", "fi-er-business")));
        resultMap.put("p_refund_loss_title", getNewAmountTitle(Double.parseDouble(String.valueOf(refundTotalLoss == null ? 0d : refundTotalLoss)), ResManager.loadKDString("退票损失（元）", "TripBoard_2", "fi-er-business"), ResManager.loadKDString("退票损失（万元）", "TripBoard_2_1", "fi-er-business")));
        resultMap.put("p_changes_loss", changedFormatter == null ? BigDecimal.ZERO : changedFormatter);
        resultMap.put("p_refund_loss", refundFormatter == null ? BigDecimal.ZERO : refundFormatter);
        resultMap.put("p_refund_num", totalRefundOrderNum);
        resultMap.put("p_changes_num", totalChangedOrderNum);
        // Each rate is a count divided by the "O" count to four decimals, then scaled to a
        // percentage with two. Three refunds over 40 give 0.0750, which becomes 7.50. With no "O"
        // entries the rate is 0.
        resultMap.put("p_refund_rate", totalOriginOrderNum == 0 ? 0 : new BigDecimal(totalRefundOrderNum)
                .divide(new BigDecimal(totalOriginOrderNum), 4, RoundingMode.HALF_UP)
                .multiply(new BigDecimal(100))
                .setScale(2, RoundingMode.HALF_UP));
        resultMap.put("p_changes_rate", totalOriginOrderNum == 0 ? 0 : new BigDecimal(totalChangedOrderNum)
                .divide(new BigDecimal(totalOriginOrderNum), 4, RoundingMode.HALF_UP)
                .multiply(new BigDecimal(100))
                .setScale(2, RoundingMode.HALF_UP));
    }

    // 定义一个内部类来简化统计数据
    private static class OrderLoss {
        /**
         * Immutable tally for one type code, holding the summed change amount, the summed refund
         * amount and the order count.
         */
        private final String orderType;
        private final BigDecimal changeAmount;
        private final BigDecimal refundAmount;
        private final int orderNum;

        /**
         * Amount strings are parsed with new BigDecimal, so callers must pass numeric text such as
         * "0".
         */
        public OrderLoss(String orderType, String changedAmountStr, String refundAmountStr, int orderNum) {
            this.orderType = orderType;
            this.changeAmount = new BigDecimal(changedAmountStr);
            this.refundAmount = new BigDecimal(refundAmountStr);
            this.orderNum = orderNum;
        }

        public String getOrderType() {
            return orderType;
        }

        public BigDecimal getChangeAmount() {
            return changeAmount;
        }

        public BigDecimal getRefundAmount() {
            return refundAmount;
        }

        public int getOrderNum() {
            return orderNum;
        }

        /**
         * Returns a new tally that keeps this object's type and sums both amounts and counts,
         * leaving both operands unchanged during the stream reduction.
         */
        public OrderLoss add(OrderLoss other) {
            return new OrderLoss(this.orderType, this.changeAmount.add(other.changeAmount).toString(), this.refundAmount.add(other.refundAmount).toString(), Integer.sum(this.orderNum, other.getOrderNum()));
        }
    }

    /**
     * filterData feeds the headline figures and allData feeds the two monthly charts.
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        finalDataDeal(filterData, allData);
        return this.getDataResult();
    }


    /**
     * Always TRUE in this class, which makes dataHandle return immediately.
     */
    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }
}
