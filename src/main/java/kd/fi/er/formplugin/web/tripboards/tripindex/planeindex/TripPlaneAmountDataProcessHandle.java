/*
 * Builds a twelve-month line chart of plane ticket amounts. Both entry points end in
 * finalDataDeal: handleRequest passes the full summary list and returns the stored result, while
 * dataHandle, when getZipper() is false, widens the date window to twelve months, loads cached
 * summaries and refetches them by id with their otherSummary tags. finalDataDeal collects each
 * summary's order strings per year and month, sums the amount field of each string, picks one
 * shared display unit when every month total falls in the same unit, and passes a line series
 * config to ChartFactory before storing it with setDataResult.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripPlaneAmountDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {


    public TripPlaneAmountDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Year-on-year comparison is switched off for this chart.
        setNeedYoY(false);
    }

    public TripPlaneAmountDataProcessHandle() {
        setNeedYoY(false);
    }

    @Override
    public Boolean isNeedDB() {
        // Reports that this handle needs no database step; its input comes from the cache or from
        // the lists given to handleRequest.
        return false;
    }


    @Override
    public void dataHandle(Object data) {
        // getZipper() is overridden below to return true, so this branch depends on that override.
        if (!getZipper()) {
            Map<String, Object> param = getParam();
            // 这里取结束日期往前推12个月的数据
            LocalDate localDate = (LocalDate) param.get("beginDate");
            LocalDate localEndDate = (LocalDate) param.get("endDate");
            // The month count is inclusive: a range whose ends are five months apart gives 5 + 1 =
            // 6, so beginDate is moved back 12 - 6 = 6 months; a 15-month range gives
            // minusMonths(-3), which moves beginDate forward.
            long between = ChronoUnit.MONTHS.between(localDate, localEndDate) + 1;
            if (between != 12L) {
                // The change is written into the map returned by getParam, so later readers of
                // that map see the widened beginDate.
                param.put("beginDate", localDate.minusMonths((12 - between)));
            }
            List<Object> convertData = getCacheData(getCacheKeys(param));
            if (convertData.isEmpty()) {
                // With nothing cached no chart result is set.
                return;
            }
            List<SummaryModel> summaryModels = convertData.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
            // Only the ids are kept; getOtherSummaryTag reloads the summaries so that otherSummary
            // is present for finalDataDeal.
            summaryModels = getOtherSummaryTag(summaryModels.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));
            finalDataDeal(summaryModels);
        }
    }


    private void finalDataDeal(List<SummaryModel> summaryModels) {

        // Summaries without an end date, or whose otherSummary has no orderNumsAndAmount array,
        // are dropped before grouping, so the collector below can read that array without null
        // checks.
        Map<String, Set<String>> dataMap = summaryModels.parallelStream().filter(obj -> {
            Date time = obj.getSummaryEnd();
            if (time == null) {
                return false;
            }
            JSONObject otherSummaryJson = JSONObject.parseObject(obj.getOtherSummary());
            return otherSummaryJson != null && otherSummaryJson.getJSONArray("orderNumsAndAmount") != null;

        }).collect(Collectors.groupingByConcurrent(obj -> {
            // The key holds both year and month, so the same month in two different years stays in
            // separate groups.
            Date time = obj.getSummaryEnd();
            LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
            //因为机票两个超过12个月可能出现一样的月 所以mask齐全防止重复
            return date.getYear() + "_" + date.getMonthValue();
        }, Collector.of(ConcurrentHashSet::new, (set, obj) -> {
            // Each order entry is stored as its string form in a set, so an identical order string
            // seen in several summaries of one month is counted once.
            JSONObject returnJson = JSONObject.parseObject(obj.getOtherSummary());
            JSONArray orderArray = returnJson.getJSONArray("orderNumsAndAmount");
            orderArray.forEach(item -> set.add(String.valueOf(item)));
        }, (set1, set2) -> {
            set1.addAll(set2);
            return set1;
        })));
        // Keys are split back into year and month integers and sorted by year, then month, which
        // fixes the left-to-right order of the x axis.
        List<ThreeTuple<Integer, Integer, Set<String>>> returnData = dataMap.entrySet().stream().map(entry -> {
            String[] yearAndMonth = entry.getKey().split("_");
            return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]), entry.getValue());
        }).sorted(Comparator.comparingInt((ThreeTuple<Integer, Integer, Set<String>> th) -> th.item1).thenComparingInt(th -> th.item2)).collect(Collectors.toList());
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        Set<String> legendData = new HashSet<>();
        Set<String> xAxisDataSet = new LinkedHashSet<>();
        // Fills xAxisDataSet in sorted order with labels built from the year, the year suffix, the
        // month and the month suffix; legendData receives the years.
        getXAxisDataAndLegendData(returnData, xAxisDataSet, legendData);
        Set<String> amountUnitSet = new HashSet<>(2);
        // Labels use the same format as getXAxisDataAndLegendData, so the getOrDefault lookup
        // below finds each month's total.
        Map<String, BigDecimal> monthDataMap = returnData.stream().collect(Collectors.toMap(tuple -> tuple.item1 + yearSuffix + tuple.item2 + suffix, tuple -> {
            final Set<String> item3 = tuple.item3;
            double totalamount = 0;
            for (String orderInfo : item3) {
                // Order strings are split on '$' and the second field is the amount: an entry
                // "X$120.5$…" adds 120.5, and an entry with fewer than two fields adds 0.
                final String[] info = orderInfo.split("\\$");
                final int length = info.length;
                String totalamountStr = length >= 2 ? info[1] : "0";
                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
            }
            return BigDecimal.valueOf(totalamount);
        }, BigDecimal::add));
        //根据数据是否有单位，判断需要走单位化流程
        for (BigDecimal value : monthDataMap.values()) {
            String amountUnit = TripBoardsUtil.getAmountUnit(value);
            amountUnitSet.add(amountUnit);
        }
        // If every month total falls into one unit, values are passed through numberFormatter and
        // the y axis is named with that unit; otherwise raw values are used and the axis is
        // labelled in yuan.
        boolean isNumberFormatter = amountUnitSet.size() == 1;
        // Values follow the sorted x axis order, and any label without a total gets zero.
        List<Object> datas = xAxisDataSet.stream().map(month -> monthDataMap.getOrDefault(month, BigDecimal.ZERO)).map(value -> isNumberFormatter ? TripBoardsUtil.digitalProcess(TripBoardsUtil.numberFormatter(value)) : TripBoardsUtil.digitalProcess(value)).collect(Collectors.toList());
        //开始封装成line的result
        JSONArray jsonArray = new JSONArray();
        Map<String,Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "line");
        jsonObject.put("data", datas);
        JSONObject areaStyle = new JSONObject();
        JSONObject colorStyle = new JSONObject();
        // x and y run from 0 to 0 and x2 and y2 from 0 to 1, which gives a vertical gradient
        // filling the area under the line from solid blue to transparent.
        colorStyle.put("type", "linear");
        colorStyle.put("x", "0");
        colorStyle.put("y", "0");
        colorStyle.put("x2", "0");
        colorStyle.put("y2", "1");
        JSONArray colorStops = new JSONArray();
        JSONObject stopFirst = new JSONObject();
        stopFirst.put("offset", "0");
        stopFirst.put("color", "#40A9FF");
        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset", "1");
        stopSecond.put("color", "rgba(64,169,255,0.00)");
        colorStops.add(stopFirst);
        colorStops.add(stopSecond);
        colorStyle.put("colorStops", colorStops);
        areaStyle.put("color",colorStyle);
        jsonObject.put("areaStyle",areaStyle);
        jsonObject.put("smooth", true);
        jsonObject.put("symbol", "emptyCircle");
        jsonObject.put("symbolSize", "8");
        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#66BAFF");
        jsonObject.put("lineStyle", itemJson);
        itemJson = new JSONObject();
        itemJson.put("color", "#66BAFF");
        jsonObject.put("itemStyle", itemJson);
        jsonArray.add(jsonObject);
        //创建ChartConfig
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);
        Map<String,Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type","category");
        xAxisMap.put("data",xAxisDataSet);
        barConfig.setxAxisMap(xAxisMap);
        Map<String,Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type","value");
        // With a single unit its only element is taken from the set as the axis name.
        yAxisMap.put("name",isNumberFormatter ? new ArrayList<>(amountUnitSet).get(0) : ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business"));
        barConfig.setyAxisMap(yAxisMap);
        Map<String,Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show",true);
        toolTipMap.put("trigger","axis");
        barConfig.setTooltipMap(toolTipMap);
        Map<String,Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("bottom","15");
        gridMap.put("top","30");
        barConfig.setGridMap(gridMap);
        Map<String,Object> legendMap = new HashMap<>(4);
        legendMap.put("show",false);
        barConfig.setLegendMap(legendMap);
        setDataResult(ChartFactory.createChart("LINE", barConfig));
    }

    /**
     * Builds the labels with the same suffixes that finalDataDeal uses for monthDataMap keys; the
     * LinkedHashSet keeps the sorted order of returnData.
     */
    private void getXAxisDataAndLegendData(List<ThreeTuple<Integer, Integer, Set<String>>> returnData, Set<String> xAxisData, Set<String> legendData) {
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        for (ThreeTuple<Integer, Integer, Set<String>> returnDatum : returnData) {
            Integer year = returnDatum.item1;
            xAxisData.add(year + yearSuffix + returnDatum.item2 + suffix);
            legendData.add(year + "");
        }
    }

    @Override
    public Boolean getZipper() {
        // Returning true makes dataHandle skip its cache path, leaving handleRequest as the route
        // that builds the chart.
        return true;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // The full list is used rather than filterData, and the result stored by finalDataDeal is
        // then returned.
        finalDataDeal(allData);
        return getDataResult();
    }
}
