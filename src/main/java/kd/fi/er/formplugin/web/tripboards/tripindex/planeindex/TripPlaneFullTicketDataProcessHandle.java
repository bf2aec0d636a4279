/*
 * Lists plane-ticket orders by discount band: full price at 100 or more, and the 90s, 80s and 70s
 * bands. It collects the fullticket arrays from each row's other summary, groups their entries
 * with getDiscountType, numbers the orders in each band, and stores the bands both as the data
 * result and, as JSON strings under Full, Nine, Eight and Seven, in the page cache. Entries with
 * no discount or a discount below 70 are dropped.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * info:满价及七、八、九折订单（机票数据）
 *
 */
public class TripPlaneFullTicketDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    private static final String JSON_KEY = "fullticket";

    private static final String JSON_USERNAME_KEY = "userName";

    private static final String JSON_ORDERAMOUNT_KEY = "orderAmount";

    private static final String JSON_ORDERNUM_KEY = "orderNum";

    private static final String JSON_LINE_KEY = "lines";

    private static final String JSON_DISCOUNT_KEY = "discount";

    public TripPlaneFullTicketDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneFullTicketDataProcessHandle() {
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
            // Only the ids of the cached rows matter here; getOtherSummaryTag supplies the rows
            // that are processed.
            filterData = getOtherSummaryTag(filterData.parallelStream().map(SummaryModel::getId).collect(Collectors.toList()));

            this.finalDataDeal(filterData);
        }
    }

    /**
     * getPageCache must return a cache before this runs, since every band is written to it at the
     * end; handleRequest sets it first.
     */
    private void finalDataDeal(List<SummaryModel> filterData) {
        List<String> existOrderNums = new ArrayList<>();

        Map<String, JSONArray> discountMap = new HashMap<>();

        JSONArray allJson = new JSONArray();

        for (SummaryModel convertDatum : filterData) {
            JSONObject jsonObject = JSONObject.parseObject(convertDatum.getOtherSummary());
            // Rows with no parseable other summary or no fullticket key are skipped; the others
            // add their whole fullticket array to one combined list.
            if (jsonObject == null || !jsonObject.containsKey(JSON_KEY)) {
                continue;
            }
            allJson.addAll(JSONArray.parseArray(jsonObject.getString(JSON_KEY)));
        }

        // Non-object array items are dropped; an entry whose discount is missing or under 70 falls
        // into the valid group, which is skipped below.
        Map<String, List<JSONObject>> discountGroupMap = allJson.stream()
                    .filter(obj -> (obj instanceof JSONObject))
                    .map(obj -> (JSONObject) obj)
                    .collect(Collectors.groupingBy(obj -> {
                        BigDecimal discount = obj.getBigDecimal("discount");
                        return this.getDiscountType(discount);
                    }));

            // Bands are visited in HashMap order and existOrderNums is shared by all of them, so
            // an order number found in two bands is listed only in the band visited first; within
            // a band the first occurrence wins.
            discountGroupMap.forEach((key, values) -> {
                if ("valid".equals(key)) {
                    return;
                }

                int seq = 0;

                JSONArray returnArray = new JSONArray();
                for (JSONObject dataJson : values) {
                    String orderNum = dataJson.getString(JSON_ORDERNUM_KEY);
                    if (existOrderNums.contains(orderNum)) {
                        continue;
                    }
                    existOrderNums.add(orderNum);
                    JSONObject fullJson = new JSONObject();
                    // Rank is the position within the band after duplicates are skipped, following
                    // collection order rather than amount or discount.
                    seq++;
                    fullJson.put("rank", seq);
                    fullJson.put("userName", dataJson.getString(JSON_USERNAME_KEY));
                    fullJson.put("lines", dataJson.getString(JSON_LINE_KEY));
                    // The amount is rounded half up to two places, e.g. 1234.565 becomes 1234.57.
                    fullJson.put("orderAmount", dataJson.getBigDecimal(JSON_ORDERAMOUNT_KEY).setScale(2, RoundingMode.HALF_UP));
                    fullJson.put("orderNum", orderNum);

                    returnArray.add(fullJson);
                }
                // Each band key arrives once from the grouping, so this merge only adds the array;
                // the append branch would run only for a repeated key.
                discountMap.merge(key, returnArray, (existingArray, newArray) -> {
                    existingArray.addAll(newArray);
                    return existingArray;
                });
            });

        Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("data", discountMap);

            setDataResult(resultMap);

            IPageCache pageCache = getPageCache();
            // Each band is cached as a JSON array string, an empty one when the band has no
            // entries, so all four keys are always present.
            pageCache.put("Full", JSONObject.toJSONString(discountMap.get("Full") == null ? new JSONArray() : discountMap.get("Full")));
            pageCache.put("Seven", JSONObject.toJSONString(discountMap.get("Seven") == null ? new JSONArray() : discountMap.get("Seven")));
            pageCache.put("Eight", JSONObject.toJSONString(discountMap.get("Eight") == null ? new JSONArray() : discountMap.get("Eight")));
            pageCache.put("Nine", JSONObject.toJSONString(discountMap.get("Nine") == null ? new JSONArray() : discountMap.get("Nine")));
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // The page cache must be set before finalDataDeal, which writes the bands into it.
        setPageCache(pageCache);
        this.finalDataDeal(filterData);

        return getDataResult();
    }




    /**
     * Bands are half-open: 70 to under 80 is Seven, 80 to under 90 Eight, 90 to under 100 Nine,
     * and 100 or more Full; e.g. 85 gives Eight, 100 and 120 give Full, and 69.9 gives valid.
     */
    private String getDiscountType(BigDecimal discount){
        if (discount == null) {
            return "valid";
        }
        // 所有类型折扣率不为空
        if(new BigDecimal(70).compareTo(discount)  <= 0 && discount.compareTo(new BigDecimal(80)) < 0){
            return "Seven";
        }
        if(new BigDecimal(80).compareTo(discount)  <= 0 && discount.compareTo(new BigDecimal(90)) < 0){
            return "Eight";
        }
        if(new BigDecimal(90).compareTo(discount) <= 0 && discount.compareTo(new BigDecimal(100)) < 0){
            return "Nine";
        }
        if(new BigDecimal(100).compareTo(discount) <= 0){
            return "Full";
        }

        return "valid";
    }
}
