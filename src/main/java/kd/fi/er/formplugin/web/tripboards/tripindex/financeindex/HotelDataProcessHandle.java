/*
 * Builds the hotel indicators of a trip board: total amount, service fee, refund fee, order count
 * and active travellers, each for a current and a comparison period. Through execute, dataHandle
 * gets a map with current and compare row lists. These come from detail hotel bills when param
 * holds isReal and from pre-summarised rows otherwise. dataDeal reduces each list, rateDeal adds
 * comparison arrows and rates, and the formatted current map becomes the data result. calcByAlgoX
 * computes the same figures with AlgoX aggregations over the order inputs, and the shared default
 * map of placeholders is the result when there is no data.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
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

public class HotelDataProcessHandle extends TripOrderDataProcessHandle {


    /**
     * One static mutable map shared by every instance; setDataResult stores this same map, not a
     * copy, as the no-data result. Active people is 0 and every other indicator is "-".
     */
    static Map<String, Object> DEFAULT_MAP_HOTEL = new HashMap<>(16);

    private static final String TOTAL_AMOUNT_KEY = "totalamount";
    private static final String SERVICE_FEE_KEY = "servicefee";
    private static final String UNBOOK_FEE_KEY = "unbookfee";

    private static final String ORDER_TYPE_KEY = "ordertype";
    private static final String TIME_KEY = "checkindate";

    private static final String SOURCE_TRAVELER_ID_KEY = "sourcetravelerid";

    private static final String ID_KEY = "id";

    static {
        DEFAULT_MAP_HOTEL.put("h_active_people", 0);
        DEFAULT_MAP_HOTEL.put("h_month_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_month_amount", "-");
        DEFAULT_MAP_HOTEL.put("h_month_rate", "-");
        DEFAULT_MAP_HOTEL.put("h_order_nums", "-");
        DEFAULT_MAP_HOTEL.put("h_ordernums_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_ordernums_rate", "-");
        DEFAULT_MAP_HOTEL.put("h_refund_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_refund_rate", "-");
        DEFAULT_MAP_HOTEL.put("h_refund_fee", "-");
        DEFAULT_MAP_HOTEL.put("h_service_arrow", "-");
        DEFAULT_MAP_HOTEL.put("h_service_fee", "-");
        DEFAULT_MAP_HOTEL.put("h_service_rate", "-");
    }

    /**
     * Both constructors start the result as the default map, so a failed run publishes
     * placeholders, and request the year-on-year comparison.
     */
    public HotelDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_HOTEL);
    }

    public HotelDataProcessHandle() {
        setNeedYoY(Boolean.TRUE);
        setDataResult(DEFAULT_MAP_HOTEL);
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Filters on the check-in date plus the two commit organisation fields, through the
        // inherited getCommonFilters.
        return getCommonFilters(TIME_KEY,"expcommitcomnum","expcommitdepnum",filterMap);
    }

    @Override
    public String getFormId() {
        Map<String, Object> param = getParam();
        // Only the presence of the isReal key matters, not its value; even a false value selects
        // the detail bill entity.
        if(param.containsKey("isReal")){
            return "er_hotelbill";
        }
        return "er_hotel_summary";
    }

    @Override
    public String getSelectProps() {
        Map<String, Object> param = getParam();
        if(param.containsKey("isReal")){
            // These columns must match the keys read in dataDeal's detail branch, and the summary
            // list must match its summary branch.
            return "totalamount,servicefee,unbookfee,expcommitcomnum,expcommitdepnum,sourcetravelerid,ordertype,cityname,checkindate,id";
        }
        return "id,summaryamount,summaryservicefee,summaryrefundamount,orgid,summarystart,summaryend,summaryactivepeople,ordernums,traveluser_tag,orgtype,otherdatasummary_tag";
    }

    @Override
    public void dataHandle(Object data) {
        Map<String, Object> param = getParam();
        if(param.containsKey("isReal")){
            // isReal present means detail rows, so isSummary is false; otherwise summary rows are
            // reduced.
            endDataProcess(data, Boolean.FALSE);
        }else {
            endDataProcess(data, Boolean.TRUE);
        }
    }

    public void dataDeal(Map<String, Object> resultMap, List<DynamicObject> handleData, Boolean isSummary) {
        double totalamount = 0D;
        double servicefee = 0D;
        double refundamount = 0D;
        long nums = 0;
        // Summary rows carry pre-aggregated orders as strings, and they are merged through a set.
        // An identical entry appearing in several rows is therefore counted once.
        if (isSummary) {
            List<String> summaryTag = handleData.parallelStream()
                    .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag")).collect(Collectors.toList());
            Set<String> allOrderInfoSet = new HashSet<>();
            for (String s : summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            for (String orderInfo : allOrderInfoSet) {
                // Entries are '$'-separated: field 1 is the amount, 2 the service fee, 3 the
                // refund fee, 4 the order type, and field 0 is not read. For example,
                // "A$100$5$2$O" adds 100, 5 and 2 and counts one order, while "A$100" adds 100
                // only and is not counted.
                String[] info = orderInfo.split("\\$");
                int length = info.length;
                String totalamountStr = length >= 2 ? info[1] : "0";
                String servicefeeStr = length >= 3 ? info[2] : "0";
                String refundamountStr = length >= 4 ? info[3] : "0";
                String orderType = length >= 5 ? info[4] : "unknown";
                if ("O".equals(orderType)) {
                    nums += 1;
                }
                totalamount = Double.sum(totalamount, Double.parseDouble(totalamountStr));
                servicefee = Double.sum(servicefee, Double.parseDouble(servicefeeStr));
                refundamount = Double.sum(refundamount, Double.parseDouble(refundamountStr));
            }
        } else {
            // Detail rows are summed only when totalamount differs from
            // ConvertUtil.getOrderAmountInit(). All three sums test totalamount, so a row with
            // that initial amount is left out of the service fee and refund sums too. A null field
            // is skipped.
            totalamount = handleData.parallelStream()
                    .filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(
                            ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
            servicefee = handleData.parallelStream()
                    .filter(obj -> obj.get(SERVICE_FEE_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(
                            ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(SERVICE_FEE_KEY).toString())).sum();
            refundamount = handleData.parallelStream()
                    .filter(obj -> obj.get(UNBOOK_FEE_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(
                            ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get(UNBOOK_FEE_KEY).toString())).sum();
        }
        if (!isSummary) {
            List<String> orderType = Collections.singletonList("O");
            // The order count is the number of rows whose ordertype is exactly "O".
            nums = handleData.parallelStream().filter(
                    obj -> orderType.contains(obj.getString(ORDER_TYPE_KEY))).count();
        }
        long activePeople = 0;

        if (!isSummary) {
            // Counts distinct non-null traveller ids, so a traveller with three bookings counts
            // once.
            activePeople = handleData.parallelStream().filter(obj -> obj.get(SOURCE_TRAVELER_ID_KEY) != null).
                    map(obj -> obj.getLong(SOURCE_TRAVELER_ID_KEY)).
                    distinct().count();
        } else {

            List<String> userIdList = handleData.parallelStream()
                    .map(obj -> obj.getString("traveluser_tag"))
                    .collect(Collectors.toList());
            Set<String> userIdSet = new HashSet<>();
            for (String userIdStr : userIdList) {
                // Each summary row lists ids separated by commas, and the union across rows is
                // counted. For example, "1,2" and "2,3" give 3.
                String[] split = userIdStr.split(",");
                userIdSet.addAll(Arrays.asList(split));
            }
            activePeople = userIdSet.size();
        }
        // The top-level entries receive the titles, and the same five raw numbers are nested
        // separately under origin.
        getResultMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
        putOriginValueMap(resultMap, totalamount, nums, activePeople, refundamount, servicefee);
    }

    private static void putOriginValueMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        // The origin map holds the unformatted values apart from the top-level entries that are
        // later passed to TripBoardsUtil.formatDecimal.
        Map<String, Object> originValueMap = new HashMap<>(16);
        originValueMap.put("h_month_amount", BigDecimal.valueOf(totalamount));
        originValueMap.put("h_order_nums", nums);
        originValueMap.put("h_active_people", activePeople);
        originValueMap.put("h_refund_fee", BigDecimal.valueOf(refundamount));
        originValueMap.put("h_service_fee", BigDecimal.valueOf(servicefee));
        resultMap.put("origin", originValueMap);
    }

    private void getResultMap(Map<String, Object> resultMap, double totalamount, long nums, long activePeople, double refundamount, double servicefee) {
        resultMap.put("h_month_amount", BigDecimal.valueOf(totalamount));
        resultMap.put("h_order_nums", nums);
        resultMap.put("h_active_people", activePeople);
        resultMap.put("h_refund_fee", BigDecimal.valueOf(refundamount));
        resultMap.put("h_service_fee", BigDecimal.valueOf(servicefee));
        // Each amount is passed with its plain title and its ten-thousand-unit title to the
        // inherited getNewAmountTitle, which picks the heading text.
        resultMap.put("h_month_title", getNewAmountTitle(totalamount,getAmountTitle(),getTenThousandAmountTitle()));
        resultMap.put("h_service_title", getNewAmountTitle(servicefee,getServiceTitle(),getTenThousandServiceTitle()));
        resultMap.put("h_refund_title", getNewAmountTitle(refundamount,getRefundTitle(),getTenThousandRefundTitle()));
    }

    @Override
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // INDICATORS is replaced on every call before the inherited rateDeal reads it. Each
        // Indicator links a value key to its arrow and rate keys, and active people gets no
        // comparison.
        INDICATORS = new HashMap<>(16);
        INDICATORS.put("h_month_amount", new Indicator("h_month_amount", "h_month_amount", "h_month_arrow", "h_month_rate"));
        INDICATORS.put("h_refund_fee", new Indicator("h_refund_fee", "h_refund_fee", "h_refund_arrow", "h_refund_rate"));
        INDICATORS.put("h_service_fee", new Indicator("h_service_fee", "h_service_fee", "h_service_arrow", "h_service_rate"));
        INDICATORS.put("h_order_nums", new Indicator("h_order_nums", "h_order_nums", "h_ordernums_arrow", "h_ordernums_rate"));
        super.rateDeal(resultMap, compareResultMap);
    }

    @Override
    public String getCacheKey() {
        // Both keys begin with the current user id, so each user has separate cache entries;
        // dataCachePut also writes the result under getResultKey.
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_DATA_HOTEL";
    }

    @Override
    protected String getResultKey() {
        return RequestContext.get().getCurrUserId() + "_TRIP_FINANCE_RESULT_HOTEL";
    }


    private void endDataProcess(Object data, Boolean isSummary) {
        // data must be a map with current and compare lists; null returns the shared defaults.
        if (data == null) {
            setDataResult(DEFAULT_MAP_HOTEL);
            return;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(8);
        Map<String, Object> compareResultMap = Maps.newHashMapWithExpectedSize(8);
        List<DynamicObject> handleData = ((Map<String, List<DynamicObject>>) data).get("current");
        List<DynamicObject> compareHandleData = ((Map<String, List<DynamicObject>>) data).get("compare");
        // Defaults are used only when both periods are empty. If only one is empty, it reduces to
        // zeros and rates are still computed.
        if (handleData.isEmpty() && compareHandleData.isEmpty()) {
            setDataResult(DEFAULT_MAP_HOTEL);
            return;
        }
        dataDeal(resultMap, handleData, isSummary);
        dataDeal(compareResultMap, compareHandleData, isSummary);
        // The compare map is used only for rates and is not formatted or published itself.
        rateDeal(resultMap, compareResultMap);
        TripBoardsUtil.formatDecimal(resultMap);
        setDataResult(resultMap);
    }

    /**
     * 获取查询结果
     * <p>
     * AlgoX使用代码
     */
    @Override
    protected void calcByAlgoX() {
        // 处理当前数据
        OrderInputs result = getResult(TIME_KEY);
        // One AlgoX session runs all six aggregations for both periods; getResult materializes
        // each chain into a DataSet.
        JobSession tripBoards = AlgoX.createSession("TripBoards-Hotel-Algox");
        // 当前日期的数据集合X
        DataSetX dataSetX = tripBoards.fromInput(result.inputs.toArray(new Input[0]));
        // 对比日期的数据集合X
        DataSetX compareDataSetX = tripBoards.fromInput(result.compareInputs.toArray(new Input[0]));

        // Only the columns needed for sums and counts are kept.
        DataSetX allDataSetX = dataSetX.select(new String[]{TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, UNBOOK_FEE_KEY, ORDER_TYPE_KEY, SOURCE_TRAVELER_ID_KEY, ID_KEY});
        DataSetX compareAllDataSetX = compareDataSetX.select(new String[]{TOTAL_AMOUNT_KEY, SERVICE_FEE_KEY, UNBOOK_FEE_KEY, ORDER_TYPE_KEY, SOURCE_TRAVELER_ID_KEY, ID_KEY});

        // 总金额 服务费 退订退票费sum的值
        DataSetX amountSumDataSetX = getAmountSumDataSetX(allDataSetX);
        DataSetX compareAmountSumDataSetX = getAmountSumDataSetX(compareAllDataSetX);
        // 总订单量
        DataSetX numsSet = getNumsSet(allDataSetX);
        DataSetX compareNumsSet = getNumsSet(compareAllDataSetX);
        // 动差人数集合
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

        // Same tail as endDataProcess: compare, format and publish the current map.
        rateDeal(resultMap, compareResultMap);
        TripBoardsUtil.formatDecimal(resultMap);
        setDataResult(resultMap);
    }

    private void algoxResultDeal(Map<String, Object> resultMap, DataSet amountSumDataSetX,
                                 DataSet numsSet, DataSet activePeoples) {
        try {
            Iterator<Row> iterator = amountSumDataSetX.iterator();
            int orderNums = 0;
            // Each count set yields its total in the counted column, id here and sourcetravelerid
            // below; the loop keeps the last row's value and leaves 0 when the set is empty.
            for (Row row : numsSet) {
                orderNums = row.getInteger("id");
            }
            int activePeople = 0;
            if (activePeoples.hasNext()) {
                for (Row people : activePeoples) {
                    activePeople = people.getInteger("sourcetravelerid");
                }
            }
            // The sum set normally has one row, and if it has none, the amount keys, titles and
            // origin map are never added.
            while (iterator.hasNext()) {
                Row row = iterator.next();
                getResultMap(resultMap, row.getDouble(TOTAL_AMOUNT_KEY), orderNums, activePeople,
                        row.getDouble(UNBOOK_FEE_KEY), row.getDouble(SERVICE_FEE_KEY));
                putOriginValueMap(resultMap, row.getDouble(TOTAL_AMOUNT_KEY), orderNums, activePeople,
                        row.getDouble(UNBOOK_FEE_KEY), row.getDouble(SERVICE_FEE_KEY));
            }
        } finally {
            // The finally block closes all three DataSets even if reading a row throws.
            amountSumDataSetX.close();
            numsSet.close();
            activePeoples.close();
        }
    }

    /**
     * 当前数据总金额 服务费 退订退票费sum的值
     */
    private static DataSetX getAmountSumDataSetX(DataSetX allDataSetX) {
        // The aggregate keeps the original column names, which algoxResultDeal reads back with
        // getDouble.
        return allDataSetX.sum(TOTAL_AMOUNT_KEY).sum(SERVICE_FEE_KEY).sum(UNBOOK_FEE_KEY);
    }

    /**
     * 动差人数集合
     */
    private DataSetX getActivePeoples(DataSetX allDataSetX) {
        // Deduplicates traveller ids before counting, so the count lands in the sourcetravelerid
        // column.
        return allDataSetX.select(new String[]{SOURCE_TRAVELER_ID_KEY}).distinct(new String[]{SOURCE_TRAVELER_ID_KEY}).count(SOURCE_TRAVELER_ID_KEY);
    }

    /**
     * 总订单量
     */
    private DataSetX getNumsSet(DataSetX dataSetX) {
        // Counts orders of type O; the result is stored in the id column that algoxResultDeal
        // reads.
        return dataSetX.filter("ordertype='O'").count(ID_KEY);
    }
}
