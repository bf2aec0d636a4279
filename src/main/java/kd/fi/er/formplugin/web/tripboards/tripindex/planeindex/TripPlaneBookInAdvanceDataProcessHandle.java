/*
 * Computes the average number of days plane orders were booked in advance, plus a bar chart of
 * order counts per lead-time band. dataHandle reads cached summaries for the current parameters,
 * reloads them by id through getOtherSummaryTag and passes them to finalDataDeal. handleRequest
 * instead calls finalDataDeal directly on the full list. finalDataDeal stores the chart and the
 * average through setDataResult, and handleRequest returns that stored result.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * 平均提前量
 */
public class TripPlaneBookInAdvanceDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {
    private static final String JSON_KEY = "bookinadvance";
    private static final String JSON_TOTAL_DAYS = "totalDays";

    public TripPlaneBookInAdvanceDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        // Both constructors switch off year-on-year comparison for this indicator.
        this.setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneBookInAdvanceDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
    }

        /**
         * Does nothing when getZipper is true. When the cache yields nothing it also returns
         * without calling setDataResult, so whatever result was stored before stays in place.
         */
        @Override
        public void dataHandle(Object data) {
            if (this.getZipper()) {
                return;
            }
            // 取缓存
            List<Object> convertData = this.getCacheData(this.getCacheKeys(this.getParam()));
            // 取不到缓存，直接返回
            if (convertData.isEmpty()) {
                return;
            }
            List<SummaryModel> filterData = convertData.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
            // The cached models are replaced by a reload keyed on their ids, so that each model
            // carries the other-summary JSON parsed in finalDataDeal.
            filterData =  getOtherSummaryTag(filterData.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));
            finalDataDeal(filterData);
        }


    private void finalDataDeal(List<SummaryModel> filterData) {
        Map<String, Integer> timePeriodAndOrderNumCount = new ConcurrentHashMap<>(16);
        AtomicInteger totalDays = new AtomicInteger(0);
        AtomicInteger orderNumCount = new AtomicInteger();
        Map<Integer, String> dayAndTimePeriodMap = new ConcurrentHashMap<>(16);
        // Summaries and the order entries inside them are gathered into sets, so an identical
        // entry string appearing in several summaries is counted only once.
        Set<String> summaryTag = filterData.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
        Set<String> allOrderSummaryTag = summaryTag.parallelStream().map(JSON::parseObject)
                .filter(jsonObject -> jsonObject != null && jsonObject.getJSONArray("orderNumsAndAmount") != null)
                .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
                .map(String::valueOf)
                .collect(Collectors.toSet());
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        allOrderSummaryTag.parallelStream().forEach(obj -> {
            // Each entry is a dollar-separated record. Records with fewer than eleven fields are
            // skipped. Index 5 holds the status, and only the three listed statuses count. Index 9
            // holds the lead days and index 10 a hyphenated band.
            String[] split = obj.split("\\$");
            if (split.length < 11) {
                return;
            }
            if (!ticketStatus.contains(split[5])) {
                return;
            }
            String days = split[9];
            // An empty lead-day field counts as 0. A negative value adds 0 to the total, but the
            // order still counts toward the average: lead days 3, 5 and -1 give 8 days over 3
            // orders.
            int leadDays = Integer.parseInt(StringUtils.isEmpty(days) ? "0" : days);
            totalDays.getAndAdd(Math.max(leadDays, 0));
            String timePeriod = split[10];
            String[] timeSplit = timePeriod.split("-");
            // The number before the hyphen becomes the band's sort key, so x-axis labels follow
            // ascending band start rather than string order.
            dayAndTimePeriodMap.put(Integer.parseInt(timeSplit[0]), timePeriod);
            orderNumCount.getAndIncrement();
            timePeriodAndOrderNumCount.merge(timePeriod, 1, Integer::sum);
        });

        // Labels and bar heights are both read through the same sorted keys, so each bar stays
        // aligned with its band label.
        ArrayList<Integer> timePoints = new ArrayList<>(dayAndTimePeriodMap.keySet());
        Collections.sort(timePoints);

        List<String> xAxisData = new ArrayList<>(16);
        for (Integer timePoint : timePoints) {
            xAxisData.add(dayAndTimePeriodMap.get(timePoint));
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject seriesJson = new JSONObject();
        List<Integer> yAxisData = new ArrayList<>(16);
        for (Integer timePoint : timePoints) {
            yAxisData.add(timePeriodAndOrderNumCount.get(dayAndTimePeriodMap.get(timePoint)));
        }
        seriesJson.put("data", yAxisData);
        seriesJson.put("type", "bar");
        seriesJson.put("barWidth","15");
        seriesJson.put("barMaxWidth","25");
        jsonArray.add(seriesJson);
        Map<String, Object> chart = this.createChart(jsonArray, xAxisData);
        Map<String, Object> xAxisMap = (Map<String, Object>) chart.get("xAxis");
        xAxisMap.put("name", ResManager.loadKDString("天", "TripBoard_10", "fi-er-business", new Object[0]));
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("command", chart);
        Map<String, Object> daysMap = new HashMap<>();
        // The average is total days divided by counted orders, rounded half-up to two decimals; 8
        // / 3 gives 2.67. With no counted orders the value is 0, so there is no division by zero.
        daysMap.put("p_bookinadvanced_day", orderNumCount.get() == 0 ? 0 : new BigDecimal(totalDays.get()).divide(new BigDecimal(orderNumCount.get()), 2, RoundingMode.HALF_UP));
        resultMap.put("flexData", daysMap);
        this.setDataResult(resultMap);
    }


    /**
     * Ignores filterData and computes from allData only.
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        finalDataDeal(allData);
        return this.getDataResult();
    }
}
