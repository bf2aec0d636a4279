/*
 * Builds the flight figures of a trip finance board: order count, total amount, change, refund and
 * service fees and average discount, each compared with a second period. Rows come either from
 * individual flight bills or from pre-summarised rows, depending on whether the param map holds an
 * isReal key. That key also picks the form, the selected fields and the branch taken in dataDeal.
 * endDataProcess runs dataDeal on the current and compare lists, then rateDeal and decimal
 * formatting, before storing the result. calcByAlgoX fills the same result keys through AlgoX
 * aggregation, and DEFAULT_MAP_PLAIN supplies placeholders whenever there is no data.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class PlaneDataProcessHandle extends TripOrderDataProcessHandle {

    /**
     * Placeholder result holding 0 or "-" for every board key; both constructors and
     * endDataProcess hand it to setDataResult before any figures are known.
     */
    static Map<String, Object> DEFAULT_MAP_PLAIN = new HashMap<>(16);

    public static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String SERVICE_FEE_KEY = "servicefee";
    private static final String ENDORSEMENT_AMOUNT_KEY = "endorsementamount";
    private static final String REFUND_AMOUNT_KEY = "refundamount";
    private static final String TICKET_STATUS_KEY = "ticketstatus";
    private static final String DISCOUNT_KEY = "discount";
    private static final String ID_KEY = "id";
    private static final String TIME_KEY = "takeofftime";
    private static final String SUMMARY_DISCOUNT_KEY = "summarydiscount";

    static {
        // Only the order count starts as a number; every amount, arrow and rate shows "-" until
        // data is processed.
        DEFAULT_MAP_PLAIN.put("p_order_nums", 0);
        DEFAULT_MAP_PLAIN.put("p_ordernums_arrow", "-");
        DEFAULT_MAP_PLAIN.put("p_ordernums_rate", "-");

        DEFAULT_MAP_PLAIN.put("p_month_amount", "-");
        DEFAULT_MAP_PLAIN.put("p_month_arrow", "-");
        DEFAULT_MAP_PLAIN.put("p_month_rate", "-");

        DEFAULT_MAP_PLAIN.put("p_changes_fee", "-");
        DEFAULT_MAP_PLAIN.put("p_changes_arrow", "-");
        DEFAULT_MAP_PLAIN.put("p_changes_rate", "-");

        DEFAULT_MAP_PLAIN.put("p_refund_fee", "-");
        DEFAULT_MAP_PLAIN.put("p_refund_arrow", "-");
        DEFAULT_MAP_PLAIN.put("p_refund_rate", "-");

        DEFAULT_MAP_PLAIN.put("p_service_fee", "-");
        DEFAULT_MAP_PLAIN.put("p_service_arrow", "-");
        DEFAULT_MAP_PLAIN.put("p_service_rate", "-");

        // Average discount has no arrow or rate keys, matching its absence from the indicators
        // built in rateDeal.
        DEFAULT_MAP_PLAIN.put("p_ave_discount", "-");
    }

    public PlaneDataProcessHandle(Map<String, Object> paramMap){
        super(paramMap);
        // Year-on-year comparison is switched on and the placeholders installed, so a result
        // exists before dataHandle or calcByAlgoX runs.
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_PLAIN);
    }

    public PlaneDataProcessHandle(){
        this.setNeedYoY(Boolean.TRUE);
        this.setDataResult(DEFAULT_MAP_PLAIN);
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Uses takeofftime as the date field and the two expcommit columns for the common filters
        // built by the parent.
        return getCommonFilters(TIME_KEY, "expcommitcomnum", "expcommitdepnum", filterMap);
    }

    @Override
    public String getFormId() {
        // Only the presence of isReal matters, not its value: present reads individual bills,
        // absent reads summary rows.
        if (getParam().containsKey("isReal")) {
            return "er_planebill";
        } else {
            return "er_plane_summary";
        }
    }

    @Override
    public String getSelectProps() {
        if (getParam().containsKey("isReal")) {
            // These fields feed the real-time branch of dataDeal, where ticketstatus decides what
            // is counted and discount feeds the average.
            return "id,totalamount,servicefee,endorsementamount,refundamount,expcommitcomnum,expcommitdepnum,ticketstatus,discount,sourcetravelerid,fromcityname,tocityname,takeofftime,ordertype,happenddate";
        } else {
            // summarydiscount and otherdatasummary_tag are the fields the summary branch of
            // dataDeal reads.
            return "id,summaryamount,summarydiscount,orgid,summarystart,summaryend,traveluser_tag,orgtype,otherdatasummary_tag";
        }
    }

    @Override
    public String getCacheKey() {
        // Prefixed with the current user id so each user's cached source data stays separate.
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_DATA_PLANE";
    }

    @Override
    protected String getResultKey() {
        // Same user prefix as the cache key but a different suffix, so results and source data
        // never share an entry.
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_RESULT_PLANE";
    }

    @Override
    public void dataHandle(Object data) {
        // The second argument is the isSummary flag, so bill data passes FALSE and summary data
        // TRUE.
        if (getParam().containsKey("isReal")) {
            endDataProcess(data, Boolean.FALSE);
        } else {
            endDataProcess(data, Boolean.TRUE);
        }
    }

    /**
     * Fills resultMap from one period's rows: the four amount totals, the counted orders and the
     * average discount, first from the order strings or bill fields, then through getResultMap and
     * putOriginValueMap.
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        double totalamount = 0.0d;
        double servicefee = 0.0d;
        double endorsementamount = 0.0d;
        double refundamount = 0.0d;
        long nums = 0L;
        // Kept as a mutable list because the real-time branch removes CHANGED after counting,
        // narrowing it to USED and UNUSED for discounts.
        List<String> ticketStatusList = new ArrayList<>(Arrays.asList("USED", "UNUSED", "CHANGED"));
        if (isSummary) {
            // 汇总数据
            List<String> summaryTag = handleData.parallelStream().map(dynamicObject -> dynamicObject.getString(("otherdatasummary_tag"))).collect(Collectors.toList());
            // A set, so an order string repeated across several summary rows is summed and counted
            // only once.
            Set<String> allOrderInfoSet = new HashSet<>();
            for (String s : summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                // Each array element is turned into its string form, which is then split on $
                // below.
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }

            // 每条订单信息以 $ 分隔：订单号$总金额$服务费$改签费$退票费$票状态
            for (String orderInfo : allOrderInfoSet) {
                // Missing trailing fields fall back to defaults: "A1$500$20" gives total 500,
                // service fee 20, change and refund 0, status unknown.
                String[] info = orderInfo.split("\\$");
                int length = info.length;
                String totalamountStr = length >= 2 ? info[1] : "0";
                String servicefeeStr = length >= 3 ? info[2] : "0";
                String endorsementamountStr = length >= 4 ? info[3] : "0";
                String refundamountStr = length >= 5 ? info[4] : "0";
                String ticketsStatus = length >= 6 ? info[5] : "unknown";

                // An unknown or other status is not counted, yet its amounts are still added to
                // the totals below.
                if (ticketStatusList.contains(ticketsStatus)) {
                    nums++;
                }

                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                servicefee = Double.sum(servicefee, Double.parseDouble(servicefeeStr));
                endorsementamount = Double.sum(endorsementamount, Double.parseDouble(endorsementamountStr));
                refundamount = Double.sum(refundamount, Double.parseDouble(refundamountStr));
            }
        } else {
            // 实时界面
            totalamount = handleData.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && !(obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) == 0)).mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
            servicefee = handleData.parallelStream().filter(obj -> obj.get(SERVICE_FEE_KEY) != null && obj.get(TOTAL_AMOUNT_KEY) != null && !(obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) == 0)).mapToDouble(obj -> Double.parseDouble(obj.get(SERVICE_FEE_KEY).toString())).sum();
            endorsementamount = handleData.parallelStream().filter(obj -> obj.get(ENDORSEMENT_AMOUNT_KEY) != null && obj.get(TOTAL_AMOUNT_KEY) != null && !(obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) == 0)).mapToDouble(obj -> Double.parseDouble(obj.get(ENDORSEMENT_AMOUNT_KEY).toString())).sum();
            refundamount = handleData.parallelStream().filter(obj -> obj.get(REFUND_AMOUNT_KEY) != null && obj.get(TOTAL_AMOUNT_KEY) != null && !(obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) == 0)).mapToDouble(obj -> Double.parseDouble(obj.get(REFUND_AMOUNT_KEY).toString())).sum();
        }
        List<BigDecimal> discounts = new ArrayList<>();
        if (!isSummary) {
            // 实时界面
            nums = handleData.parallelStream().filter(obj -> ticketStatusList.contains(obj.getString(TICKET_STATUS_KEY))).count();
            ticketStatusList.remove("CHANGED");
            // Discounts come only from USED and UNUSED tickets with a total and a discount, again
            // skipping the init-value total.
            discounts = handleData.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.get(DISCOUNT_KEY) != null && ticketStatusList.contains(obj.getString(TICKET_STATUS_KEY)) && !(obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) == 0)).map(obj -> obj.getBigDecimal(DISCOUNT_KEY)).collect(Collectors.toList());
        } else {
            // In summary mode each row's summarydiscount is taken as it stands, while nums comes
            // from the order strings above.
            discounts = handleData.parallelStream().filter(obj -> obj.get(SUMMARY_DISCOUNT_KEY) != null).map(obj -> obj.getBigDecimal(SUMMARY_DISCOUNT_KEY)).collect(Collectors.toList());
        }
        // Discount sum divided by nums at two places, half up: discounts 0.8 and 0.6 with nums 3
        // give 1.4 / 3 = 0.47; no discounts or no orders give zero.
        BigDecimal averageDiscount = discounts.isEmpty() ? BigDecimal.ZERO : (nums == 0 ? BigDecimal.ZERO : discounts.stream().reduce(BigDecimal.ZERO, BigDecimal::add).divide(BigDecimal.valueOf(nums), 2, RoundingMode.HALF_UP));
        getResultMap(resultMap, nums, averageDiscount, totalamount, endorsementamount, refundamount, servicefee);
        putOriginValueMap(resultMap, nums, totalamount, endorsementamount, refundamount, servicefee);
    }

    /**
     * Stores the raw totals and count in a nested map under "origin", without titles or average
     * discount.
     */
    private static void putOriginValueMap(Map<String, Object> resultMap, long nums, double totalamount, double endorsementamount, double refundamount, double servicefee) {
        Map<String, Object> originValueMap = new HashMap<>(16);
        originValueMap.put("p_month_amount", BigDecimal.valueOf(totalamount));
        originValueMap.put("p_order_nums", nums);
        originValueMap.put("p_changes_fee", BigDecimal.valueOf(endorsementamount));
        originValueMap.put("p_refund_fee", BigDecimal.valueOf(refundamount));
        originValueMap.put("p_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("origin", originValueMap);
    }

    private void getResultMap(Map<String, Object> resultMap, long nums, BigDecimal averageDiscount, double totalamount, double endorsementamount, double refundamount, double servicefee) {
        // With no counted orders the average discount shows "-" instead of the zero computed by
        // the caller.
        resultMap.put("p_ave_discount", nums == 0 ? "-" : averageDiscount);
        resultMap.put("p_month_amount", BigDecimal.valueOf(totalamount));
        resultMap.put("p_order_nums", nums);
        resultMap.put("p_changes_fee", BigDecimal.valueOf(endorsementamount));
        resultMap.put("p_refund_fee", BigDecimal.valueOf(refundamount));
        resultMap.put("p_service_fee", BigDecimal.valueOf(servicefee));
        // Each title comes from getNewAmountTitle given the amount and both its plain and
        // ten-thousand-unit title variants.
        resultMap.put("p_month_title", getNewAmountTitle(totalamount, getAmountTitle(), getTenThousandAmountTitle()));
        resultMap.put("p_changes_title", getNewAmountTitle(endorsementamount, getChangeTitle(), getTenThousandChangeTitle()));
        resultMap.put("p_refund_title", getNewAmountTitle(refundamount, getRefundTitle(), getTenThousandRefundTitle()));
        resultMap.put("p_service_title", getNewAmountTitle(servicefee, getServiceTitle(), getTenThousandServiceTitle()));
    }

    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // Rebuilt on every call before delegating to the parent; each entry pairs a value key with
        // the arrow and rate keys also present in DEFAULT_MAP_PLAIN.
        INDICATORS = new HashMap<>(16);
        INDICATORS.put("p_changes_fee", new Indicator("p_changes_fee",
                "p_changes_fee", "p_changes_arrow", "p_changes_rate"));
        INDICATORS.put("p_month_amount", new Indicator("p_month_amount",
                "p_month_amount", "p_month_arrow", "p_month_rate"));
        INDICATORS.put("p_refund_fee", new Indicator("p_refund_fee",
                "p_refund_fee", "p_refund_arrow", "p_refund_rate"));
        INDICATORS.put("p_service_fee", new Indicator("p_service_fee",
                "p_service_fee", "p_service_arrow", "p_service_rate"));
        INDICATORS.put("p_order_nums", new Indicator("p_order_nums",
                "p_order_nums", "p_ordernums_arrow", "p_ordernums_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }


    private void endDataProcess(Object data, Boolean isSummary) {
        // Placeholders are installed first so every early return leaves the default result rather
        // than an earlier one.
        this.setDataResult(DEFAULT_MAP_PLAIN);
        if (data == null) {
            return;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);

        // data is expected to be a map holding a "current" list and a "compare" list of rows.
        List<DynamicObject> handleData =  (List<DynamicObject>) ((Map<?, ?>) data).get("current");
        List<DynamicObject> compareHandleData =  (List<DynamicObject>) ((Map<?, ?>) data).get("compare");
        // Defaults remain only when both periods are empty; one empty list still goes through
        // dataDeal and yields zero totals.
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            return;
        }
        // Both periods must be processed before rateDeal, which compares resultMap with
        // compareResultMap.
        dataDeal(resultMap, handleData, isSummary);
        dataDeal(compareResultMap, compareHandleData, isSummary);
        rateDeal(resultMap, compareResultMap);
        // Formatting runs after rateDeal, so the comparison works on the unformatted values.
        TripBoardsUtil.formatDecimal(resultMap);
        this.setDataResult(resultMap);
    }

    @Override
    protected void calcByAlgoX() {
        // Holds the inputs for the current period and for the compare period, filtered on
        // takeofftime.
        OrderInputs result = getResult(TIME_KEY);
        JobSession tripBoards = AlgoX.createSession("TripBoards-Plane-Algox");
        DataSetX dataSetX = tripBoards.fromInput(result.inputs.toArray(new Input[0]));
        DataSetX compareDataSetX = tripBoards.fromInput(result.compareInputs.toArray(new Input[0]));
        // Both periods are narrowed to the same seven columns, so every aggregate below reads one
        // schema.
        DataSetX allDataSetX = dataSetX.select(TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, ENDORSEMENT_AMOUNT_KEY,
                REFUND_AMOUNT_KEY, DISCOUNT_KEY, TICKET_STATUS_KEY, ID_KEY);
        DataSetX compareAllDataSetX = compareDataSetX.select(TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY,
                ENDORSEMENT_AMOUNT_KEY, REFUND_AMOUNT_KEY, DISCOUNT_KEY, TICKET_STATUS_KEY, ID_KEY);
        // Each period gets three aggregations: order count, amount totals and discount sum.
        DataSetX numsSet = getNumsSet(allDataSetX);
        DataSetX compareNumsSet = getNumsSet(compareAllDataSetX);
        DataSetX sum = getAmountSumDataSetX(allDataSetX);
        DataSetX compareSum = getAmountSumDataSetX(compareAllDataSetX);
        DataSetX discountSum = getDiscountSet(allDataSetX);
        DataSetX compareDiscountSumDataX = getDiscountSet(compareAllDataSetX);
        // getResult turns each aggregated DataSetX into a DataSet within the shared session; all
        // six are read and closed in algoxResultDeal.
        DataSet currentAmountSum = getResult(sum, tripBoards);
        DataSet currentDiscountSum = getResult(discountSum, tripBoards);
        DataSet compareAmountSum = getResult(compareSum, tripBoards);
        DataSet compareDiscountSum = getResult(compareDiscountSumDataX, tripBoards);
        DataSet currentNums = getResult(numsSet, tripBoards);
        DataSet compareNums = getResult(compareNumsSet, tripBoards);
        Map<String, Object> resultMap = new HashMap<>(16);
        // Same result keys as dataDeal, so rateDeal and formatDecimal apply unchanged.
        algoxResultDeal(resultMap, currentAmountSum, currentDiscountSum, currentNums);
        Map<String, Object> compareResultMap = new HashMap<>(16);
        algoxResultDeal(compareResultMap, compareAmountSum, compareDiscountSum, compareNums);
        rateDeal(resultMap, compareResultMap);
        TripBoardsUtil.formatDecimal(resultMap);
        this.setDataResult(resultMap);
    }

    private static DataSetX getDiscountSet(DataSetX allDataSetX) {
        // Discounts are summed only for USED and UNUSED tickets, as in the real-time branch of
        // dataDeal.
        return allDataSetX.filter(TICKET_STATUS_KEY + " in ('USED','UNUSED')").sum(DISCOUNT_KEY);
    }

    private static DataSetX getNumsSet(DataSetX allDataSetX) {
        // Counts ids of USED, UNUSED and CHANGED tickets, the same statuses dataDeal counts.
        return allDataSetX.filter(TICKET_STATUS_KEY + " in ('USED','UNUSED','CHANGED')").count(ID_KEY);
    }

    private static DataSetX getAmountSumDataSetX(DataSetX allDataSetX) {
        // One sum per amount column, so algoxResultDeal can read all four totals from each row it
        // gets.
        return allDataSetX.sum((TOTAL_AMOUNT_KEY))
                .sum(SERVICE_FEE_KEY)
                .sum(ENDORSEMENT_AMOUNT_KEY)
                .sum(REFUND_AMOUNT_KEY);
    }


    /**
     * Reads the three aggregated sets into resultMap and always closes all three, even when
     * reading fails.
     */
    private void algoxResultDeal(Map<String, Object> resultMap, DataSet currentAmountSum, DataSet currentDiscountSum, DataSet numCountSet) {
        try {
            Iterator<Row> iterator = currentAmountSum.iterator();
            BigDecimal discountBigDecimal = BigDecimal.ZERO;
            // Discounts from every row are added together before the average is taken.
            for (Row row : currentDiscountSum) {
                discountBigDecimal = discountBigDecimal.add(row.getBigDecimal(DISCOUNT_KEY));
            }
            int orderNums = 0;
            // Assigned, not added, so if several rows come back the last row's count is used.
            for (Row row : numCountSet) {
                orderNums = row.getInteger(ID_KEY);
            }
            // Average discount uses the same two-place half-up rule as dataDeal, and zero orders
            // give zero.
            BigDecimal averageDiscount = orderNums == 0 ? BigDecimal.ZERO : discountBigDecimal.
                    divide(BigDecimal.valueOf(orderNums), 2, RoundingMode.HALF_UP);
            // Every amount row rewrites the same keys, so the last row wins; with no rows
            // resultMap stays empty.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                getResultMap(resultMap, orderNums, averageDiscount, row.getDouble(TOTAL_AMOUNT_KEY),
                        row.getDouble(ENDORSEMENT_AMOUNT_KEY), row.getDouble(REFUND_AMOUNT_KEY), row.getDouble(SERVICE_FEE_KEY));
                putOriginValueMap(resultMap, orderNums, row.getDouble(TOTAL_AMOUNT_KEY),
                        row.getDouble(ENDORSEMENT_AMOUNT_KEY), row.getDouble(REFUND_AMOUNT_KEY), row.getDouble(SERVICE_FEE_KEY));
            }
        } finally {
            // Closing in finally releases the data sets whatever happens during iteration.
            currentAmountSum.close();
            currentDiscountSum.close();
            numCountSet.close();
        }
    }
}
