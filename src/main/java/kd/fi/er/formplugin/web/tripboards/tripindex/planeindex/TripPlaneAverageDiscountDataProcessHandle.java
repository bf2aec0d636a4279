/*
 * Builds a twelve-month line chart of the average plane ticket discount per month. handleRequest
 * passes all summaries to finalDataDeal and returns the stored result; dataHandle, when
 * getZipper() is false, copies the parameters, widens the window to twelve months, loads cached
 * summaries and refetches them with their otherSummary tags. finalDataDeal reads every order
 * string, keeps only tickets whose status is USED, UNUSED or CHANGED, sums their discounts and
 * counts them per year and month, divides to get a two-decimal average, sorts the months in time
 * order and sends the line series config to ChartFactory.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 平均折扣率的折线分析图
 */
public class TripPlaneAverageDiscountDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {

    /**
     * Keys declared for averagediscount, discount and orderNums JSON fields; the code below does
     * not read them.
     */
    private static final String JSON_KEY = "averagediscount";
    private static final String JSON_DISCOUNT_KEY = "discount";
    private static final String JSON_ORDERNUM_KEY = "orderNums";

    public TripPlaneAverageDiscountDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Year-on-year comparison is turned off for this chart.
        setNeedYoY(false);
    }

    public TripPlaneAverageDiscountDataProcessHandle() {
        setNeedYoY(false);
    }

    @Override
    public Boolean isNeedDB() {
        // Reports that no database step is needed; data comes from the cache or from the lists
        // passed to handleRequest.
        return false;
    }

    @Override
    public void dataHandle(Object data) {
        if (!getZipper()) {
            Map<String, Object> param = getParam();
            // The copy keeps the caller's parameter map unchanged when beginDate is moved back.
            Map<String,Object> newParam = new HashMap<>(param);
            // 这里取结束日期往前推12个月的数据
            LocalDate localDate = (LocalDate) newParam.get("beginDate");
            LocalDate localEndDate = (LocalDate) newParam.get("endDate");
            // The inclusive month count decides the shift: ends four months apart give 5, so
            // beginDate moves back 7 months; ranges longer than 12 give a negative shift that
            // moves beginDate forward.
            long between = ChronoUnit.MONTHS.between(localDate, localEndDate) + 1;
            if (between != 12) {
                newParam.put("beginDate", localDate.minusMonths((12 - between)));
            }
            List<Object> convertData = getCacheData(getCacheKeys(newParam));
            if (convertData.isEmpty()) {
                return;
            }
            List<SummaryModel> summaryModels = convertData.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
            // Summaries are reloaded by id so that otherSummary is filled in before finalDataDeal
            // parses it.
            summaryModels = getOtherSummaryTag(summaryModels.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));
            finalDataDeal(summaryModels);
        }
    }

    private void finalDataDeal(List<SummaryModel> summaryModels) {
        // Receives the per-month average discount and ticket count built from the sorted sums
        // below.
        final Map<String, Tuple<BigDecimal, Integer>> dataMap = new ConcurrentHashMap<>(16);
        final String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        final String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        // 参与计算平均折扣率的机票状态
        final List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        // 制作接口传来的数据
        final Map<String, Tuple<BigDecimal, Integer>> discountSumMap = summaryModels.parallelStream().filter(obj -> {
                    // 排除没有完成时间和otherSummary的脏数据
                    if(obj.getSummaryEnd() == null) {
                        // Entries without an end date or otherSummary, or whose otherSummary has
                        // no orderNumsAndAmount array, are skipped so the map step can read that
                        // array directly.
                        return false;
                    }
                    if(obj.getOtherSummary() == null) {
                        return false;
                    }
                    return JSONObject.parseObject(obj.getOtherSummary()).getJSONArray("orderNumsAndAmount") != null;
                })
                .map(obj -> {
                    Date time = obj.getSummaryEnd();
                    LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
                    // 因为机票两个超过12个月可能出现一样的月 所以mask齐全防止重复
                    String key = date.getYear() + yearSuffix + date.getMonthValue() + suffix;
                    JSONObject jsonObject = JSONObject.parseObject(obj.getOtherSummary());
                    // Duplicate order strings within one summary collapse in the set and are
                    // counted once.
                    Set<String> orderInfoSet = new HashSet<>(jsonObject.getJSONArray("orderNumsAndAmount").stream().map(String::valueOf).collect(Collectors.toSet()));
                    BigDecimal totalDiscount = BigDecimal.ZERO;
                    int orderCount = 0;
                    for (String orderInfo : orderInfoSet) {
                        String[] split = orderInfo.split("\\$");
                        // 第6位为机票状态，第9位为折扣
                        if (split.length >= 9) {
                            // Only strings with at least nine '$' fields count: the sixth field
                            // must be one of the three statuses and the ninth is parsed as the
                            // discount; other tickets add neither to the sum nor to the count.
                            if (ticketStatus.contains(split[5])) {
                                orderCount++;
                                BigDecimal discount = new BigDecimal(split[8]);
                                totalDiscount = totalDiscount.add(discount);
                            }
                        }
                    }
                    return new AbstractMap.SimpleEntry<>(key, Tuple.create(totalDiscount, orderCount));
                }).collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
                    BigDecimal newTotalDiscount = v1.item1.add(v2.item1);
                    int newOrderCount = v1.item2 + v2.item2;
                    return Tuple.create(newTotalDiscount, newOrderCount);
                }, ConcurrentHashMap::new));

        // Sorting by the label string is textual, so a month 10 label comes before a month 2 label
        // of the same year; the time-order sort further down fixes the axis order.
        Map<String, Tuple<BigDecimal, Integer>> sortedDataMap = discountSumMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toMap(
                Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new
        ));
        // 将数据转换为 key-年月  value-平均折扣率的Map
        for (Map.Entry<String, Tuple<BigDecimal, Integer>> next : sortedDataMap.entrySet()) {
            final String key = next.getKey();
            final Tuple<BigDecimal, Integer> value = next.getValue();
            BigDecimal averageDiscount = BigDecimal.ZERO;
            if(value.item2 != 0) {
                // Average is the sum divided by the count, rounded HALF_UP to two decimals:
                // discounts 0.85, 0.70 and 0.60 give 2.15 / 3 = 0.7166…, shown as 0.72; a month
                // with zero counted tickets shows 0.
                averageDiscount = value.item1.divide(new BigDecimal(value.item2), 2, RoundingMode.HALF_UP);
            }
            dataMap.put(key, Tuple.create(averageDiscount, value.item2));
        }
        // 横坐标是年月 纵坐标是对应月份的平均折扣率
        Set<String> xAxisDataSet = new LinkedHashSet<>(dataMap.keySet());
        // 将xAxisDataSet中的日期按照时间排序一下
        xAxisDataSet = xAxisDataSet.stream().sorted((o1, o2) -> {
            // A label Y年M月 becomes Y-M after removing the month suffix and turning the year suffix
            // into a dash, so year and month can be compared as numbers.
            final String o1Replace = o1.replace(suffix, "").replace(yearSuffix, "-");
            final String o2Replace = o2.replace(suffix, "").replace(yearSuffix, "-");
            final String[] o1Split = o1Replace.split("-");
            final String[] o2Split = o2Replace.split("-");
            final String o1_year = o1Split[0];
            final String o1_month = o1Split[1];
            final String o2_year = o2Split[0];
            final String o2_month = o2Split[1];
            if(o1_year.equals(o2_year) && Integer.parseInt(o1_month) > Integer.parseInt(o2_month)) {
                return 1;
            }
            if(o1_year.equals(o2_year) && Integer.parseInt(o1_month) < Integer.parseInt(o2_month)) {
                return -1;
            }
            // Months of the same year compare by month number; otherwise, and also for equal
            // months, the result comes from the year comparison, giving oldest first.
            return Integer.compare(Integer.parseInt(o1_year), Integer.parseInt(o2_year));
        }).collect(Collectors.toCollection(LinkedHashSet::new));
        // 按排好序的横坐标取对应的平均折扣率
        Iterator<String> iterator = xAxisDataSet.iterator();
        List<BigDecimal> value = new ArrayList<>(16);
        while (iterator.hasNext()) {
            final String month = iterator.next();
            // Every axis label came from dataMap's keys, so each lookup finds a value.
            value.add(dataMap.get(month).item1);
        }
        // 开始封装成line的result
        JSONArray seriesJsonArray = new JSONArray();
        JSONObject seriesJson = new JSONObject();
        seriesJson.put("data", value);
        seriesJson.put("type", "line");
        seriesJson.put("smooth", true);
        seriesJson.put("symbol", "emptyCircle");
        seriesJson.put("symbolSize", "8");
        JSONObject areaStyle = new JSONObject();
        JSONObject colorStyle = new JSONObject();
        // x and y go from 0 to 0 and x2 and y2 from 0 to 1, giving a vertical orange-to-white
        // gradient under the line.
        colorStyle.put("type", "linear");
        colorStyle.put("x", "0");
        colorStyle.put("y", "0");
        colorStyle.put("x2", "0");
        colorStyle.put("y2", "1");
        JSONArray colorStops = new JSONArray();
        JSONObject stopFirst = new JSONObject();
        stopFirst.put("offset", "0");
        stopFirst.put("color", "#FF991C");
        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset", "1");
        stopSecond.put("color", "#fff");
        colorStops.add(stopFirst);
        colorStops.add(stopSecond);
        colorStyle.put("colorStops", colorStops);
        areaStyle.put("color", colorStyle);
        seriesJson.put("areaStyle", areaStyle);
        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#FF991C");
        seriesJson.put("lineStyle", itemJson);
        itemJson = new JSONObject();
        itemJson.put("color", "#FF991C");
        seriesJson.put("itemStyle", itemJson);
        seriesJsonArray.add(seriesJson);
        ChartConfig lineConfig = new ChartConfig();
        lineConfig.setSeriesList(seriesJsonArray);
        Map<String,Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type","category");
        xAxisMap.put("data",xAxisDataSet);
        lineConfig.setxAxisMap(xAxisMap);
        Map<String,Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type","value");
        // The y axis is labelled with a percent sign.
        yAxisMap.put("name","%");
        lineConfig.setyAxisMap(yAxisMap);
        Map<String,Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show",true);
        toolTipMap.put("trigger","axis");
        lineConfig.setTooltipMap(toolTipMap);
        Map<String,Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("bottom","15");
        gridMap.put("top","30");
        lineConfig.setGridMap(gridMap);
        // The chart is stored rather than returned; handleRequest reads it back with
        // getDataResult.
        setDataResult(ChartFactory.createChart("LINE", lineConfig));
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // 开始封装result
        finalDataDeal(allData);
        // Returns the chart that finalDataDeal stored.
        return getDataResult();
    }

    @Override
    public Boolean getZipper() {
        // Returning true makes dataHandle skip its cache path.
        return true;
    }
}
