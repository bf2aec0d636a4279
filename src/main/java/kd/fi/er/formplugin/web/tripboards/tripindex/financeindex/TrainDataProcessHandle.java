/*
 * Computes train travel indicators for a finance board: total amount, service fee, refund amount,
 * order count and distinct travellers. It does this for a current period and a comparison period,
 * then lets the inherited rateDeal derive arrows and rates between the two. Two routes fill the
 * same result keys. dataHandle sends a loaded list through endDataProcess and dataDeal, reading
 * per-order bill rows when the "isReal" parameter is present and pre-summarised rows otherwise.
 * calcByAlgoX aggregates with AlgoX datasets and reads them back in algoxResultDeal. Both routes
 * end in getResultMap, putOriginValueMap, rateDeal and setDataResult, so display values and raw
 * "origin" values stay in step.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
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

public class TrainDataProcessHandle extends TripOrderDataProcessHandle {

    /**
     * Placeholder result for when there is no data: every indicator is "-" except the traveller
     * count, which is 0. The constructors and endDataProcess pass this shared static map itself to
     * setDataResult.
     */
    static Map<String, Object> DEFAULT_MAP_TRAIN = new HashMap<>(16);

    private static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String SERVICE_FEE_KEY = "servicefee";
    private static final String REFUND_AMOUNT_KEY = "refundamount";
    private static final String ORDER_TYPE_KEY = "ordertype";
    private static final String PASSENGER_KEY = "passeger";
    private static final String TIME_KEY = "departtime";
    private static final String ID_KEY = "id";

    static {
        DEFAULT_MAP_TRAIN.put("t_active_people", 0);
        DEFAULT_MAP_TRAIN.put("t_month_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_month_amount", "-");
        DEFAULT_MAP_TRAIN.put("t_month_rate", "-");
        DEFAULT_MAP_TRAIN.put("t_order_nums", "-");
        DEFAULT_MAP_TRAIN.put("t_ordernums_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_ordernums_rate", "-");
        DEFAULT_MAP_TRAIN.put("t_refund_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_refund_rate", "-");
        DEFAULT_MAP_TRAIN.put("t_refund_fee", "-");
        DEFAULT_MAP_TRAIN.put("t_service_arrow", "-");
        DEFAULT_MAP_TRAIN.put("t_service_fee", "-");
        DEFAULT_MAP_TRAIN.put("t_service_rate", "-");
    }

    /**
     * Turns on year-on-year comparison and preloads the placeholder result, so the board shows "-"
     * until a computation replaces it.
     */
    public TrainDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_TRAIN);
    }

    public TrainDataProcessHandle() {
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_TRAIN);
    }

    /**
     * Builds the inherited common filters on the departure time and the two expcommit number
     * columns, with values taken from filterMap.
     */
    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        return getCommonFilters(TIME_KEY, "expcommitcomnum", "expcommitdepnum", filterMap);
    }

    /**
     * Only the presence of the "isReal" key matters, not its value: present picks the per-order
     * train bill form, absent picks the summary form. getSelectProps and dataHandle test the same
     * key, so all three must agree.
     */
    @Override
    public String getFormId() {
        if (getParam().containsKey("isReal")) {
            return "er_trainbill";
        }
        return "er_train_summary";
    }

    /**
     * The two column lists match the two branches of dataDeal. Raw rows need amount, fee, refund,
     * passenger and order type. Summary rows carry serialised order entries in
     * otherdatasummary_tag and traveller ids in traveluser_tag.
     */
    @Override
    public String getSelectProps() {
        if (getParam().containsKey("isReal")) {
            return TOTAL_AMOUNT_KEY + "," + SERVICE_FEE_KEY + "," + PASSENGER_KEY + ",expcommitcomnum,expcommitdepnum,"
                    + ORDER_TYPE_KEY + "," + REFUND_AMOUNT_KEY + "," + TIME_KEY + ",arrivecity," + ID_KEY;
        }
        return ID_KEY + ",summaryamount,summaryservicefee,summaryrefundamount,orgid,summarystart,summaryend,summaryactivepeople,ordernums,traveluser_tag,orgtype,otherdatasummary_tag";
    }

    @Override
    public void dataHandle(Object data) {
        if (getParam().containsKey("isReal")) {
            endDataProcess(data, Boolean.FALSE);
        } else {
            endDataProcess(data, Boolean.TRUE);
        }
    }


    /**
     * Fills resultMap with one period's five figures. In summary mode, amounts and order count
     * come from the order entries inside each row's otherdatasummary_tag, and travellers come from
     * traveluser_tag. Otherwise everything is summed and counted straight from the bill rows. An
     * empty list yields zero for every figure.
     */
    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {

        double totalamount = 0;
        double servicefee = 0;
        double refundamount = 0;
        long nums = 0L;
        // Only orders of type O or G count towards the order number, in both modes, while amounts
        // are summed for every type.
        List<String> orderTypes = Arrays.asList("O", "G");

        if (isSummary) {

            List<String> summaryTag = handleData.parallelStream().map(
                    dynamicObject -> dynamicObject.getString("otherdatasummary_tag")).collect(
                    Collectors.toList());

            // Entries are gathered in a set before summing, so an identical entry string found in
            // several summary rows is counted and summed once.
            Set<String> allOrderInfoSet = new HashSet<>(16);
            for (String s : summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }

            // each entry is "$"-separated: order no, total amount, service fee, refund amount, order type
            for (String orderInfo : allOrderInfoSet) {
                String[] info = orderInfo.split("\\$");
                int length = info.length;

                // Missing trailing fields fall back to zero amounts and an "unknown" type. For
                // example, "A$100" adds 100 to the total and nothing to fee or refund, and it is
                // not counted as an order.
                String totalamountStr = length >= 2 ? info[1] : "0";
                String servicefeeStr = length >= 3 ? info[2] : "0";
                String refundamountStr = length >= 4 ? info[3] : "0";
                String orderType = length >= 5 ? info[4] : "unknown";

                if (orderTypes.contains(orderType)) {
                    nums += 1;
                }

                // A non-numeric field makes Double.parseDouble throw NumberFormatException, which
                // ends the whole computation.
                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                servicefee = Double.sum(servicefee, Double.parseDouble(servicefeeStr));
                refundamount = Double.sum(refundamount, Double.parseDouble(refundamountStr));
            }

        } else {
            // Rows with no total amount, or whose total equals ConvertUtil.getOrderAmountInit(),
            // are left out. The fee and refund sums below apply the same total-amount test and
            // also require their own field to be non-null.
            totalamount = handleData.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null
                            && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
            servicefee = handleData.parallelStream().filter(obj -> obj.get(SERVICE_FEE_KEY) != null
                            && obj.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(SERVICE_FEE_KEY).toString())).sum();
            refundamount = handleData.parallelStream().filter(obj -> obj.get(REFUND_AMOUNT_KEY) != null
                            && obj.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(REFUND_AMOUNT_KEY).toString())).sum();
        }

        if (!isSummary) {
            nums = handleData.parallelStream().filter(e -> orderTypes.contains(e.getString(ORDER_TYPE_KEY))).count();
        }

        long activePeople = 0;
        if (!isSummary) {
            // Counts distinct non-null passenger ids; rows with passengers 7, 7 and 9 give 2.
            activePeople = handleData.parallelStream().filter(obj -> obj.get(PASSENGER_KEY) != null).map(obj -> obj.getLong(PASSENGER_KEY)).distinct().count();
        } else {
            List<String> userIdList = handleData.parallelStream().map(obj -> obj.getString("traveluser_tag")).collect(Collectors.toList());
            Set<String> userIdSet = new HashSet<>();

            // Each tag is a comma-separated id list, and the union of all tags is counted; tags
            // "1,2" and "2,3" give 3 travellers.
            for (String userIdStr : userIdList) {
                String[] split = userIdStr.split(",");
                userIdSet.addAll(Arrays.asList(split));
            }

            activePeople = userIdSet.size();
        }

        // getResultMap writes the values that endDataProcess later passes to
        // TripBoardsUtil.formatDecimal. putOriginValueMap keeps the same numbers under "origin",
        // where TripExpenseSpreadDataProcessHandle reads t_month_amount.
        getResultMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
        putOriginValueMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
    }

    private static void putOriginValueMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        Map<String, Object> originValueMap = new HashMap<>(16);
        originValueMap.put("t_month_amount", BigDecimal.valueOf(totalamount));
        originValueMap.put("t_order_nums", nums);
        originValueMap.put("t_active_people", activePeople);
        originValueMap.put("t_refund_fee", BigDecimal.valueOf(refundamount));
        originValueMap.put("t_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("origin", originValueMap);
    }

    /**
     * getNewAmountTitle picks each title from a plain and a ten-thousand variant given the amount,
     * so each heading's unit follows its figure.
     */
    private void getResultMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        resultMap.put("t_month_amount", BigDecimal.valueOf(totalamount));
        resultMap.put("t_order_nums", nums);
        resultMap.put("t_active_people", activePeople);
        resultMap.put("t_refund_fee", BigDecimal.valueOf(refundamount));
        resultMap.put("t_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("t_month_title", getNewAmountTitle(totalamount, getAmountTitle(), getTenThousandAmountTitle()));
        resultMap.put("t_service_title", getNewAmountTitle(servicefee, getServiceTitle(), getTenThousandServiceTitle()));
        resultMap.put("t_refund_title", getNewAmountTitle(refundamount, getRefundTitle(), getTenThousandRefundTitle()));
    }

    /**
     * Maps each compared indicator to its arrow and rate keys before the inherited comparison
     * runs. The traveller count has no entry here. INDICATORS is rebuilt on every call.
     */
    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        INDICATORS = new HashMap<>(16);
        INDICATORS.put("t_month_amount", new Indicator("t_month_amount", "t_month_amount", "t_month_arrow", "t_month_rate"));
        INDICATORS.put("t_refund_fee", new Indicator("t_refund_fee", "t_refund_fee", "t_refund_arrow", "t_refund_rate"));
        INDICATORS.put("t_service_fee", new Indicator("t_service_fee", "t_service_fee", "t_service_arrow", "t_service_rate"));
        INDICATORS.put("t_order_nums", new Indicator("t_order_nums", "t_order_nums", "t_ordernums_arrow", "t_ordernums_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    @Override
    public String getCacheKey() {
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_DATA_TRAIN";
    }

    /**
     * Same per-user key that TripExpenseSpreadDataProcessHandle reads to get the train amount.
     */
    @Override
    protected String getResultKey() {
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_RESULT_TRAIN";
    }

    /**
     * data must be a map holding "current" and "compare" lists. The placeholder is kept when data
     * is null or both lists are empty. If only one list is empty, that period is still computed
     * and gives zeros. Both periods must be filled before rateDeal compares them.
     */
    private void endDataProcess(Object data, Boolean isSummary) {
        if (data == null) {
            setDataResult(DEFAULT_MAP_TRAIN);
            return;
        }

        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);

        List<DynamicObject> handleData = (List<DynamicObject>) ((Map<?, ?>) data).get("current");
        List<DynamicObject> compareHandleData = (List<DynamicObject>) ((Map<?, ?>) data).get("compare");

        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            setDataResult(DEFAULT_MAP_TRAIN);
            return;
        }

        dataDeal(resultMap, handleData, isSummary);
        dataDeal(compareResultMap, compareHandleData, isSummary);

        rateDeal(resultMap, compareResultMap);
        TripBoardsUtil.formatDecimal(resultMap);
        setDataResult(resultMap);
    }

    /**
     * Computes the same figures with AlgoX. Both periods' inputs from getResult(TIME_KEY) become
     * DataSetX operators in one job session. Each is reduced to sum, order-count and
     * distinct-traveller sets, which are fetched as DataSets and handed to algoxResultDeal, which
     * closes them.
     */
    @Override
    protected void calcByAlgoX() {
        OrderInputs inputs = getResult(TIME_KEY);
        JobSession tripBoards = AlgoX.createSession("TripBoards-Train-Algox");
        // 转换成算子
        DataSetX dataSetX = tripBoards.fromInput(inputs.inputs.toArray(new Input[]{}));
        DataSetX compareDataSetX = tripBoards.fromInput(inputs.compareInputs.toArray(new Input[]{}));

        DataSetX allDataSetX = dataSetX.select(TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, REFUND_AMOUNT_KEY, ORDER_TYPE_KEY, PASSENGER_KEY, ID_KEY);
        DataSetX compareAllDataSetX = compareDataSetX.select(TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, REFUND_AMOUNT_KEY, ORDER_TYPE_KEY, PASSENGER_KEY, ID_KEY);

        DataSetX amountSumDataSetX = getAmountSumDataSetX(allDataSetX);
        DataSetX compareAmountSumDataSetX = getAmountSumDataSetX(compareAllDataSetX);

        DataSetX numsSet = getNumsSet(allDataSetX);
        DataSetX compareNumsSet = getNumsSet(compareAllDataSetX);

        // Passes the unselected dataset; getActivePeoples selects the passenger column itself.
        DataSetX activePeoples = getActivePeoples(dataSetX);
        DataSetX compareActivePeoples = getActivePeoples(compareDataSetX);

        DataSet amountSumDataSet = getResult(amountSumDataSetX, tripBoards);
        DataSet compareAmountSumDataSet = getResult(compareAmountSumDataSetX, tripBoards);

        DataSet currentTotalNums = getResult(numsSet, tripBoards);
        DataSet compareTotalNums = getResult(compareNumsSet, tripBoards);

        DataSet activePeoplesDataSet = getResult(activePeoples, tripBoards);
        DataSet compareActivePeoplesDataSet = getResult(compareActivePeoples, tripBoards);

        Map<String, Object> resultMap = new HashMap<>(16);
        algoxResultDeal(resultMap, amountSumDataSet, currentTotalNums, activePeoplesDataSet);

        Map<String, Object> compareResultMap = new HashMap<>(16);
        algoxResultDeal(compareResultMap, compareAmountSumDataSet, compareTotalNums, compareActivePeoplesDataSet);

        rateDeal(resultMap, compareResultMap);
        TripBoardsUtil.formatDecimal(resultMap);
        setDataResult(resultMap);
    }

    private static DataSetX getAmountSumDataSetX(DataSetX allDataSetX) {
        return allDataSetX.sum(TOTAL_AMOUNT_KEY).sum(SERVICE_FEE_KEY).sum(REFUND_AMOUNT_KEY);
    }

    private static DataSetX getNumsSet(DataSetX dataSetX) {
        // Counts ids of O and G orders only, matching the order-type rule in dataDeal.
        return dataSetX.filter(ORDER_TYPE_KEY + " in ('O','G')").count(ID_KEY);
    }

    private static DataSetX getActivePeoples(DataSetX allDataSetX) {
        return allDataSetX.select(PASSENGER_KEY).distinct(PASSENGER_KEY).count(PASSENGER_KEY);
    }


    /**
     * Each input holds one aggregate row. The order count and traveller count keep the last row
     * read and stay 0 if their set is empty. The amount row then writes all figures, so resultMap
     * stays empty if the amount set has no row. The finally block closes all three DataSets even
     * when reading fails.
     */
    private void algoxResultDeal(Map<String, Object> resultMap, DataSet amountSumDataSetX, DataSet numsSet, DataSet activePeoples) {
        try {

            Iterator<Row> iterator = amountSumDataSetX.iterator();
            int orderNums = 0;
            for (Row row : numsSet) {
                orderNums = row.getInteger(ID_KEY);
            }
            int activePeople = 0;
            if (activePeoples.hasNext()) {
                for (Row people : activePeoples) {
                    activePeople = people.getInteger(PASSENGER_KEY);
                }
            }
            while (iterator.hasNext()) {
                Row row = iterator.next();
                getResultMap(resultMap, row.getDouble(TOTAL_AMOUNT_KEY), orderNums,
                        activePeople, row.getDouble(REFUND_AMOUNT_KEY), row.getDouble(SERVICE_FEE_KEY));
                putOriginValueMap(resultMap, row.getDouble(TOTAL_AMOUNT_KEY), orderNums,
                        activePeople, row.getDouble(REFUND_AMOUNT_KEY), row.getDouble(SERVICE_FEE_KEY));
            }


        } finally {
            amountSumDataSetX.close();
            numsSet.close();
            activePeoples.close();
        }
    }

}
