/*
 * Builds three department rankings from plane-ticket summary rows whose org type is dept:
 * change-and-refund order counts, average discount and average days booked in advance. Rows come
 * either from the page's cached data through dataHandle or directly through handleRequest, and
 * both paths end in finalDataDeal, which stores one JSON object holding the three rankings through
 * setDataResult. Each ranking keeps the ten highest departments, puts ranks 1 to 3 in a top3 array
 * and ranks 4 to 10 in others, and looks up department names in bos_org by id, using unknown when
 * no org is found. The averages are read from $-separated ticket records in each row's
 * orderNumsAndAmount array, collected per org into a set so a repeated record counts once.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;

/**
 * info:部门排名（机票数据）
 *
 */
public class TripPlaneDeptRankDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    private static final String JSON_DEPT_RANK_AVERAGEDISCOUNT_KEY = "deptrank-averageDiscount";

    private static final String JSON_AVERAGEDISCOUNT_KEY = "averageDiscount";

    private static final String JSON_DEPT_RANK_BOOKINADVANCEDAYS_KEY = "deptrank-bookinadvancedays";

    private static final String JSON_BOOKINADVANCEDAYS_KEY = "bookinadvancedays";

    /**
     * Key of the object inside each row's other summary that holds that row's change-and-refund
     * count under changeAndRefundOrderNums.
     */
    private static final String JSON_DEPT_RANK_CHANGEANDREFUND_KEY = "deptrank-changeAndRefund";

    private static final String JSON_CHANGEANDREFUNDORDERNUMS_KEY = "changeAndRefundOrderNums";

    /**
     * Passes the parameters to the parent and turns the needYoY flag off, as the no-argument
     * constructor also does.
     */
    public TripPlaneDeptRankDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneDeptRankDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
    }



    @Override
    public void dataHandle(Object data) {
        // Work is done only when getZipper is false; otherwise nothing is computed and no result
        // is set here.
        if (!getZipper()) {
            List<SummaryModel> filterData;
            List<Object> convertData = getCacheData(getCacheKeys(getParam()));
            // An empty cache ends the call before any result is set.
            if (convertData.isEmpty()) {
                return;
            }
            filterData = convertData.parallelStream().map(obj -> (SummaryModel) obj).collect(Collectors.toList());
            // The cached rows are used only for their ids; the rows actually ranked are the ones
            // getOtherSummaryTag returns for those ids.
            filterData = getOtherSummaryTag(filterData.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));

            // Only department rows count, and the match ignores case, so DEPT and Dept pass too.
            filterData = filterData.stream().filter(obj -> "dept".equalsIgnoreCase(obj.getOrgType())).collect(Collectors.toList());
            this.finalDataDeal(filterData);
        }
    }

    /**
     * Runs the three rankings over the same rows and stores them under changeAndRefund,
     * averageDiscount and bookInAdvancedDays; both averages share one org-to-records map.
     */
    private void finalDataDeal(List<SummaryModel> filterData) {
        // 改退签

        JSONObject changeAndRefundJson = dealChangeAndRefundData(filterData);

        // 平均折扣率、平均提前天数
        Map<String, Set<String>> orgAndSummaryTagMap = filterData.parallelStream()
                .filter(obj -> {
                    // Rows with no parseable other summary or no orderNumsAndAmount array are
                    // dropped here, so the collector below can read the array without a null
                    // check.
                    JSONObject dataJson = JSONObject.parseObject(obj.getOtherSummary());

                    return dataJson != null && dataJson.getJSONArray("orderNumsAndAmount") != null;
                })
                .collect(Collectors.groupingByConcurrent(SummaryModel::getOrgId, Collector.of(ConcurrentHashSet::new, (set, obj) -> {
                            JSONObject dataJson = JSONObject.parseObject(obj.getOtherSummary());
                            JSONArray jsonArray = dataJson.getJSONArray("orderNumsAndAmount");

                            for (int i = 0; i < jsonArray.size(); i++) {
                                set.add(jsonArray.getString(i));
                            }
                        }, (set1, set2) -> {
                            set1.addAll(set2);

                            return set1;
                        }

                )));
        // Field 8 of each record is averaged as the discount and field 9 as the days booked in
        // advance; the type string also becomes the value key in each ranked entry.
        JSONObject discountJson = dealAverageDiscountAndBookInAdvancedData(orgAndSummaryTagMap, 8, "discount");

        JSONObject bookInAdvancedDaysJson = dealAverageDiscountAndBookInAdvancedData(orgAndSummaryTagMap, 9, "bookinadvanceddays");

        // 拼接数据
        JSONObject resultMap = new JSONObject();
        resultMap.put("changeAndRefund", changeAndRefundJson);
        resultMap.put(JSON_AVERAGEDISCOUNT_KEY, discountJson);
        resultMap.put("bookInAdvancedDays", bookInAdvancedDaysJson);
        setDataResult(resultMap);
    }

    /**
     * Sums each row's change-and-refund count per org, ranks the ten orgs with the largest sums
     * and gives each two ratios: rate against the original orders of all orgs and percentage
     * against the change-and-refund orders of all orgs.
     */
    private static JSONObject dealChangeAndRefundData(List<SummaryModel> filterData) {
        Map<Long, Integer> changeAndRefundMap = new HashMap<>(16);
        // 改退签总订单量
        AtomicReference<Integer> totalOrderNumCount = new AtomicReference<>(0);
        // 个部门原始订单量
        Map<String, Integer> orgAndOrderNumCount = getOrgAndOrderCountMap(filterData);
        // The counters are AtomicReference so the lambda below can update them; the loop itself
        // runs sequentially.
        AtomicReference<Integer> totalOriginOrderNumCount = new AtomicReference<>(0);

        filterData.forEach(summaryModel -> {
            String orgid = summaryModel.getOrgId();
            JSONObject jsonObject = JSONObject.parseObject(summaryModel.getOtherSummary());
            // An org's original orders are taken at its first row only; its later rows add 0.
            Integer originOrderNums = orgAndOrderNumCount.put(orgid, 0);
            JSONObject dataJson = jsonObject.getJSONObject(JSON_DEPT_RANK_CHANGEANDREFUND_KEY);
            Integer changeAndRefundNums = dataJson.getInteger(JSON_CHANGEANDREFUNDORDERNUMS_KEY);
            // Org ids are parsed as Long here, so they must be numeric strings; the same Long keys
            // drive the bos_org lookup.
            changeAndRefundMap.merge(Long.valueOf(orgid), changeAndRefundNums, Integer::sum);
            totalOrderNumCount.updateAndGet(v -> v + changeAndRefundNums);
            totalOriginOrderNumCount.updateAndGet(v -> v + originOrderNums);
        });
        // Sorts by count, highest first, and keeps ten; the LinkedHashMap keeps that order, and
        // the Integer::sum merge never fires because the keys are already unique.
        LinkedHashMap<Long, Integer> dataMap = changeAndRefundMap.entrySet().stream()
                .sorted(Map.Entry.<Long, Integer>comparingByValue().reversed())
                .limit(10L)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Integer::sum, LinkedHashMap::new));
        Set<Long> orgIdSet = dataMap.keySet();
        // Names come from bos_org through the cache in one query for all ranked ids.
        Map<Object, DynamicObject> orgIdMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        JSONArray changeAndRefundArray = new JSONArray();
        int rank = 0;

        JSONArray refundAndChangeTop3Array = new JSONArray();
        for (Map.Entry<Long, Integer> entry : dataMap.entrySet()) {
            JSONObject deptData = new JSONObject();
            Long key = entry.getKey();
            DynamicObject org = orgIdMap.get(key);
            Integer orderNums = entry.getValue();
            rank++;
            deptData.put("rank", rank);
            deptData.put("deptName", org == null ? "unknown" : org.getString("name"));
            deptData.put("orders", orderNums);
            // Example: 3 orders against 40 original orders gives 0.075, rounded to 0.08 before
            // scaling, so rate is 8.00%; with no original orders rate stays the string 0.
            String rate = "0";
            if (totalOriginOrderNumCount.get() != 0) {
                rate = new BigDecimal(orderNums).divide(new BigDecimal(totalOriginOrderNumCount.get()), 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100)) + "%";
            }

            deptData.put("rate", rate);

            // Example: 3 of 12 change-and-refund orders gives 0.25 and then 25.00%; since rounding
            // to two places comes before multiplying by 100, the result is a whole number with
            // .00.
            String percentage = "0%";
            if (totalOrderNumCount.get() != 0) {
                percentage = new BigDecimal(orderNums).divide(new BigDecimal(totalOrderNumCount.get()), 2, RoundingMode.HALF_UP).multiply(new BigDecimal(100)) + "%";
            }
            deptData.put("percentage", percentage);
            (rank <= 3 ? refundAndChangeTop3Array : changeAndRefundArray).add(deptData);
        }

        JSONObject changeAndRefundJson = new JSONObject();
        changeAndRefundJson.put("top3", refundAndChangeTop3Array);
        changeAndRefundJson.put("others", changeAndRefundArray);

        return changeAndRefundJson;

    }

    /**
     * Averages one field of each org's ticket records and ranks the orgs; i picks the field by its
     * position after splitting on $, and type names the ranking.
     */
    private static JSONObject dealAverageDiscountAndBookInAdvancedData(Map<String, Set<String>> orgAndSummaryTagMap, int i, String type) {
        List<Tuple<Long, BigDecimal>> averageDiscountList = new ArrayList<>(16);
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");

        for (Map.Entry<String, Set<String>> entry : orgAndSummaryTagMap.entrySet()) {
            Set<String> value = entry.getValue();

            final BigDecimal[] totalDiscount = {BigDecimal.ZERO};

            AtomicInteger orderCount = new AtomicInteger(0);
            value.parallelStream().forEach(obj -> {
                String[] split = obj.split("\\$");
                // Records with fewer than ten fields are skipped, which also keeps split[i] in
                // range for i of 8 or 9.
                if (split.length < 10) {
                    return;
                }

                // 改签也纳入折扣率计算
                if (!ticketStatus.contains(split[5])) {
                    return;
                }

                // Only records whose field 5 is USED, UNUSED or CHANGED reach this point; the
                // others add neither to the count nor to the sum.
                orderCount.getAndIncrement();
                String discount = split[i];
                // The sum lives in a one-element array so the lambda can replace it, and the lock
                // is needed because one org's records are summed in parallel; the field must parse
                // as a double.
                synchronized (totalDiscount) {
                    totalDiscount[0] = totalDiscount[0].add(BigDecimal.valueOf(Double.parseDouble(discount)));
                }
            });

            // Example: counted values 75 and 80.5 sum to 155.5 and average 77.75; an org with no
            // counted record gets 0. The org key must parse as a long.
            averageDiscountList.add(new Tuple<>(Long.parseLong(entry.getKey()), orderCount.get() == 0 ? BigDecimal.ZERO : totalDiscount[0].divide(new BigDecimal(orderCount.get()), 2, RoundingMode.HALF_UP)));
        }

        return getReturnJson(averageDiscountList, type);
    }

    /**
     * Keeps the ten largest averages, highest first, and lays them out like the change-and-refund
     * ranking, with each average stored under the key passed in.
     */
    private static JSONObject getReturnJson(List<Tuple<Long, BigDecimal>> averageDiscountList, String key) {

        List<Tuple<Long, BigDecimal>> newDataList = averageDiscountList.stream()
                .sorted(Comparator.comparing((Tuple<Long, BigDecimal> th) -> th.item2).reversed())
                .limit(10L)
                .collect(Collectors.toList());
        // Negative booking days are shown as 0, but only after ranking, so the order still follows
        // the raw values.
        if ("bookinadvanceddays".equals(key)) {
            newDataList = newDataList.stream().map(obj -> Tuple.create(obj.item1, obj.item2.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : obj.item2)).collect(Collectors.toList());
        }
        Set<Long> orgIdSet = newDataList.stream().map(obj -> obj.item1).collect(Collectors.toSet());
        // One cached bos_org lookup covers all ranked ids; orgs not found are named unknown.
        Map<Object, DynamicObject> orgIdMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", new QFilter[]{new QFilter("id", "in", orgIdSet)});
        JSONArray dataArray = new JSONArray();
        int rank = 0;

        JSONArray top3Array = new JSONArray();
        for (Tuple<Long, BigDecimal> entry : newDataList) {
            JSONObject deptData = new JSONObject();
            Long orgId = entry.item1;
            DynamicObject org = orgIdMap.get(orgId);
            rank++;
            deptData.put("rank", rank);
            deptData.put("deptName", org == null ? "unknown" : org.getString("name"));
            deptData.put(key, entry.item2);
            (rank <= 3 ? top3Array : dataArray).add(deptData);
        }

        JSONObject returnJson = new JSONObject();
        returnJson.put("top3", top3Array);
        returnJson.put("others", dataArray);

        return returnJson;

    }

    /**
     * 各部门原始订单量数据
     *
     * @param filterData 过滤数据
     * @return 部门和订单量map
     */
    private static Map<String, Integer> getOrgAndOrderCountMap(List<SummaryModel> filterData) {
        // Counts each org's original orders: the records of all its rows are merged into one set,
        // so a record repeated across rows counts once, and only records with at least eleven
        // fields whose field 6 is O are counted.
        Map<String, List<SummaryModel>> orgGroup = filterData.stream().collect(Collectors.groupingBy(SummaryModel::getOrgId));
        // 下单
        Map<String, Integer> orgAndOrderNumCount = new HashMap<>(16);

        for (Map.Entry<String, List<SummaryModel>> entry : orgGroup.entrySet()) {
            Set<String> allOrderSummaryTag = new HashSet<>(16);
            AtomicInteger orderNums = new AtomicInteger(0);

            for (SummaryModel summaryModel : entry.getValue()) {
                JSONObject jsonObject = JSONObject.parseObject(summaryModel.getOtherSummary());
                if (jsonObject == null || jsonObject.getJSONArray("orderNumsAndAmount") == null) {
                    continue;
                }

                allOrderSummaryTag.addAll(new HashSet<>(jsonObject.getJSONArray("orderNumsAndAmount").stream().map(String::valueOf).collect(Collectors.toSet())));
            }


            // The set is counted in parallel, hence the AtomicInteger.
            allOrderSummaryTag.parallelStream().forEach(obj -> {
                String[] split = obj.split("\\$");
                if (split.length < 11) {
                    return;
                }

                String orderType = split[6];

                // 无意义订单过滤（O：原订单）
                if (!"O".equals(orderType)) {
                    return;
                }

                orderNums.getAndAdd(1);
            });

            // An org whose rows have no usable records still gets an entry, with 0.
            orgAndOrderNumCount.put(entry.getKey(), orderNums.get());
        }

        return orgAndOrderNumCount;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // This path ranks allData and ignores filterData and pageCache; unlike dataHandle it
        // applies no dept org-type filter.
        this.finalDataDeal(allData);
        return getDataResult();
    }

    @Override
    public Handle getNext() {
        // Returns null, so no further handle is linked after this one.
        return null;
    }

}
