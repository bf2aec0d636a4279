/*
 * Ranks airlines by the number of plane tickets in the summary rows. Rows come from the page's
 * cached data in dataHandle or directly in handleRequest; finalDataDeal gathers the $-separated
 * ticket records from each row's orderNumsAndAmount array, counts the usable ones per airline and
 * stores the ten busiest airlines through setDataResult, ranks 1 to 3 under top3 and 4 to 10 under
 * others. Each entry's percentage is its share of all counted tickets, not only of the ten shown.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * info:热门航空公司（机票数据）
 *
 */
public class TripPlanePopularAirDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {


    private static final String JSON_KEY = "popularairlines";

    public TripPlanePopularAirDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlanePopularAirDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
    }



    @Override
    public void dataHandle(Object data) {
        if (!getZipper()) {
            List<SummaryModel> filterData;
            List<Object> convertData = getCacheData(getCacheKeys(getParam()));
            if (convertData.isEmpty()) {
                return;
            }
            filterData = convertData.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
            // The rows counted are those getOtherSummaryTag returns for the cached rows' ids, not
            // the cached rows themselves.
            filterData = getOtherSummaryTag(filterData.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));

           this.finalDataDeal(filterData);
        }
    }

    private void finalDataDeal( List<SummaryModel> filterData) {
        AtomicInteger totalOrderNumCount = new AtomicInteger(0);

        Map<String, Integer> airAndOrderCountMap = new ConcurrentHashMap<>(16);

        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");

        // Identical other-summary strings collapse into one here, and the record strings are
        // gathered into a set as well, so a ticket record listed in several rows is counted once.
        Set<String> summaryTag = filterData.parallelStream().map(SummaryModel::getOtherSummary)
                .collect(Collectors.toSet());

        Set<String> allOrderSummaryTag = summaryTag.parallelStream().map(JSON::parseObject)
              .filter(jsonObject -> jsonObject != null && jsonObject.getJSONArray("orderNumsAndAmount") != null)
              .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream()).map(String::valueOf)
              .collect(Collectors.toSet());

        // Counting runs in parallel, hence the concurrent map and the atomic total.
        allOrderSummaryTag.parallelStream().forEach(obj -> {
            String[] split = obj.split("\\$");
            // A record needs at least twelve fields so that field 11, the airline name, exists;
            // field 5 must then be USED, UNUSED or CHANGED.
            if (split.length < 12) {
                return;
            }
            // 只统计已使用、未使用、已改签的机票
            if (!ticketStatus.contains(split[5])) {
                return;
            }

            String airName = split[11];
            airAndOrderCountMap.merge(airName, 1, Integer::sum);

            totalOrderNumCount.incrementAndGet();
        });

        // Keeps the ten highest counts, highest first; the order among equal counts follows the
        // concurrent map's iteration order.
        Map<String, Integer> topAirMap = airAndOrderCountMap.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10L)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum, LinkedHashMap::new));

        JSONArray returnArray = new JSONArray();
        int rank = 0;
        JSONArray top3Array = new JSONArray();
        for (Map.Entry<String, Integer> entry : topAirMap.entrySet()) {
            JSONObject airData = new JSONObject();
            String key = entry.getKey();
            Integer orderNums = entry.getValue();
            rank++;
            airData.put("rank", rank);
            airData.put("airline", key);
            airData.put("orders", orderNums);

            String rate = "0%";

            if (totalOrderNumCount.get() != 0) {
                // Example: 7 of 30 tickets gives 0.2333, times 100 is 23.3300, rescaled to 23.33%;
                // with no counted tickets the value stays 0%.
                rate = new BigDecimal(orderNums).divide(new BigDecimal(totalOrderNumCount.get()), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP) + "%";
            }
            airData.put("percentage", rate);
            (rank <= 3 ? top3Array : returnArray).add(airData);
        }

        JSONObject returnJson = new JSONObject();
        returnJson.put("top3", top3Array);
        returnJson.put("others", returnArray);

        setDataResult(returnJson);
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // Ranks the filterData rows; allData and pageCache are not used.
        this.finalDataDeal(filterData);
        return getDataResult();
    }
}
