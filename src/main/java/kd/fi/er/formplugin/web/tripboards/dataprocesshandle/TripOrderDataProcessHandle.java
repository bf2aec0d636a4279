/*
 * Builds the query filters, data inputs, post-query filtering and year-over-year rate fields
 * shared by trip-order board handlers. A real-time query goes through getResult(String), which
 * marks the parameters with "isReal", splits the date range and produces one current input and one
 * input a year earlier per range. getCommonFilters and dataFilter both branch on that "isReal"
 * mark, and they share the orgFilter flag. When organisations were already restricted in the
 * query, the in-memory organisation filter in dataFilter is skipped. rateDeal then fills rate and
 * arrow fields from the static INDICATORS registry, and the title getters supply yuan or
 * ten-thousand-yuan labels chosen by getNewAmountTitle.
 */
package kd.fi.er.formplugin.web.tripboards.dataprocesshandle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.model.Indicator;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 差旅订单业务公共数据处理
 */
public class TripOrderDataProcessHandle extends DataProcessHandle {
    /**
     * K-SELECTEDINDICATOR V-INDICATOR
     */
    public static Map<String, Indicator> INDICATORS = Maps.newConcurrentMap();

    /**
     * Both constructors turn on year-over-year comparison, so subclasses get a compare period
     * unless they switch it off.
     */
    public TripOrderDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.TRUE);
    }

    public TripOrderDataProcessHandle() {this.setNeedYoY(Boolean.TRUE);}

    /**
     * Returns a time filter and, when the organisation set is small enough, an organisation
     * filter. The threshold comes from the "orm.opt.in.threshold" setting and defaults to 10000
     * when the setting is empty. A non-numeric setting makes Integer.parseInt throw. For example,
     * with 12000 org ids and the default threshold, no "in" clause is built and orgFilter is not
     * set here, so dataFilter filters in memory instead.
     */
    public QFilter[] getCommonFilters(String timeKey, String companyKey, String deptKey, Map<String, Object> filterMap) {
        //设置动态查询参数的上限阈值
        String inThreshold = ConfigurationUtil.getString("orm.opt.in.threshold");
        if (StringUtils.isEmpty(inThreshold)) {
            inThreshold = "10000";
        }
        //判断是否实时
        if (getParam().containsKey("isReal")) {
            // In real-time mode the dates come from filterMap but the org ids come from the
            // handler parameters. LocalTime.MIN and MAX widen the range to whole days.
            LocalDate beginDate = (LocalDate) filterMap.get("beginDate");
            LocalDate endDate = (LocalDate) filterMap.get("endDate");
            QFilter startFilter = new QFilter(timeKey, ">=", beginDate.atTime(LocalTime.MIN));
            QFilter endFilter = new QFilter(timeKey, "<=", endDate.atTime(LocalTime.MAX));
            QFilter current = startFilter.and(endFilter);
            Set<Long> orgIds = (Set<Long>) getParam().get("orgIds");
            if (orgIds != null && orgIds.size() <= Integer.parseInt(inThreshold)) {
                /*
                    如果出行组织数量不超过阈值，则走动态参数
                 */
                this.setOrgFilter(Boolean.TRUE);
                // The organisation may be either the company or the department, so the two "in"
                // conditions are OR-ed.
                return new QFilter[]{current, new QFilter(companyKey, "in", orgIds).or(new QFilter(deptKey, "in", orgIds))};

            }
            return new QFilter[]{current};
        }
        // 1.出行组织,离线查询使用orgid
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        // 2.生成日期
        LocalDate beginDate = (LocalDate) filterMap.get("beginDate");
        LocalDate endDate = (LocalDate) filterMap.get("endDate");
        // Offline rows are pre-summarised per period, so they are matched by exact summary start
        // and end dates rather than by a range.
        QFilter startFilter = new QFilter("summarystart", "=", beginDate);
        QFilter endFilter = new QFilter("summaryend", "=", endDate);
        QFilter current = startFilter.and(endFilter);
        if (orgIds != null && orgIds.size() <= Integer.parseInt(inThreshold)) {
            /*
                如果出行组织数量不超过阈值，则走动态参数
             */
            this.setOrgFilter(Boolean.TRUE);
            // Org ids are compared as strings here, and null ids are removed first.
            current.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));

        }
        return new QFilter[]{current};
    }

    @Override
    public Object dataFilter(Object data) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        Map<String, Object> param = getParam();
        if (param.containsKey("isReal")) {
            //在线查询
            if (data instanceof Map) {
                Map<String, Object> returnData = (Map<String, Object>) data;
                if (returnData.containsKey("current")) {
                    List<DynamicObject> currentData = (List<DynamicObject>) returnData.get("current");
                    if (!isOrgFilter()) {
                        //兜底
                        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
                        currentData = TripBoardsUtil.orgFilterFun(currentData, orgIds);
                    }
                    resultMap.put("current", currentData);
                }
                if (returnData.containsKey("compare")) {
                    List<DynamicObject> compareData = (List<DynamicObject>) returnData.get("compare");
                    if (!isOrgFilter()) {
                        //兜底
                        Set<Long> orgIds = (Set<Long>) param.get("orgIds");
                        compareData = TripBoardsUtil.orgFilterFun(compareData, orgIds);
                    }
                    resultMap.put("compare", compareData);
                }
            } else if (data instanceof Collection) {
                List<DynamicObject> dataList = (List<DynamicObject>) data;
                if (!isOrgFilter()) {
                    //兜底
                    Set<Long> orgIds = (Set<Long>) param.get("orgIds");
                    dataList = TripBoardsUtil.orgFilterFun(dataList, orgIds);
                    return dataList;
                }
                return dataList;
            }
            return resultMap;
        }
        if (data instanceof Collection && !isOrgFilter()) {
            List<DynamicObject> dataList = (List<DynamicObject>) data;
            //如果离线数据没有走orgid进行查询则走过滤
            Set<Long> orgIds = (Set<Long>) getParam().get("orgIds");
            // Rows with a blank orgid are dropped, and the rest must parse as long.
            dataList = dataList.parallelStream().filter(obj -> StringUtils.isNotBlank(obj.getString("orgid")) && orgIds.contains(Long.parseLong(obj.getString("orgid")))).collect(Collectors.toList());
            return dataList;
        }
        return data;
    }

    @Override
    public void dataHandle(Object data) {

    }

    /**
     * 同比环比变化率、箭头和百分比处理,会自动更新resultMap
     *
     * @param resultMap        数据本期结果
     * @param compareResultMap 数据上期结果
     */
    public void rateDeal(Map<String, Object> resultMap, Map<String, Object> compareResultMap) {
        // For each registered indicator, a key missing from either map is passed as "-".
        // TripBoardsUtil.dealRateResult is given resultMap together with the indicator's arrow and
        // rate keys to write into.
        for (Map.Entry<String, Indicator> entry : INDICATORS.entrySet()) {
            Indicator indicator = entry.getValue();
            Object compareValue = compareResultMap.getOrDefault(indicator.getCompareKey(), "-");
            Object value = resultMap.getOrDefault(indicator.getResultKey(), "-");
            TripBoardsUtil.dealRateResult(resultMap, compareValue, value, indicator.getArrowKey(), indicator.getRateKey());
        }
    }

    /**
     * 根据总额大小判断单位，获取月结总额标题
     *
     * @param totalamount          总额
     * @param amountTitle          元标题
     * @param tenThousandAmountTitle 万元标题
     * @return 标题
     */
    public String getNewAmountTitle(double totalamount, String amountTitle, String tenThousandAmountTitle) {
        // TripBoardsUtil.getAmountUnit decides the unit. Only the value "tenThousand" selects the
        // ten-thousand title, and any other unit falls back to the yuan title.
        String amountUnit = TripBoardsUtil.getAmountUnit(BigDecimal.valueOf(totalamount));
        return "tenThousand".equals(amountUnit) ? tenThousandAmountTitle : amountTitle;
    }

    /**
     * 实时查询按组织ID进行查询逻辑
     *
     * @param timeKey 时间字段
     * @return 本期及同期的查询输入
     */
    protected OrderInputs getResult(String timeKey) {
        // The begin and end dates must already be in the parameters as LocalDate, and orgIds must
        // be non-null, because new ArrayList<>(orgIds) throws on null.
        Map<String, Object> param = getParam();
        LocalDate localBeginDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        // 跨月判断
        long betweenMonth = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
        // Setting "isReal" switches getCommonFilters and dataFilter to their online branches for
        // the rest of this handler's work.
        param.put("isReal", "flag");
        this.setParam(param);
        Set<Long> orgIds = (Set<Long>) getParam().get("orgIds");
        List<OrderSummaryTask.DateRange> pairs;
        if (betweenMonth <= 1) {
            pairs = TripBoardsUtil.getPairs(getParam());
        } else {
            // 跨月查询
            pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate, localEndDate);
        }
        List<Input> inputs = Lists.newArrayListWithCapacity(16);
        List<Input> compareInputs = Lists.newArrayListWithCapacity(16);
        // inputs and compareInputs grow in step, so index i in both lists refers to the same
        // range.
        for (OrderSummaryTask.DateRange pair : pairs) {
            QFilter startFilter = new QFilter(timeKey, ">=", pair.getStart().atTime(LocalTime.MIN));
            QFilter endFilter = new QFilter(timeKey, "<=", pair.getEnd().atTime(LocalTime.MAX));
            QFilter current = startFilter.and(endFilter);
            dealInputs(new ArrayList<>(orgIds), current, inputs);
            // 同期数据
            LocalDate beginDate = pair.getStart().minusMonths(12);
            LocalDate endDate = pair.getEnd().minusMonths(12);
            startFilter = new QFilter(timeKey, ">=", beginDate.atTime(LocalTime.MIN));
            endFilter = new QFilter(timeKey, "<=", endDate.atTime(LocalTime.MAX));
            current = startFilter.and(endFilter);
            dealInputs(new ArrayList<>(orgIds), current, compareInputs);
        }
        return new OrderInputs(inputs, compareInputs);
    }

    /**
     * 获取数据（不返回值，直接放入 List<Input>）
     *
     * @param orgGroup 组织 ID 列表
     * @param current  时间范围
     * @param inputs   数据存放列表
     */
    private void dealInputs(List<Long> orgGroup, QFilter current,
                              List<Input> inputs) {
        // 按提交公司或提交部门过滤组织
        QFilter orgFilter = new QFilter("expcommitcomnum", "in", orgGroup).or(new QFilter("expcommitdepnum", "in", orgGroup));
        // 创建 OrmInput
        OrmInput ormInput = new OrmInput(this.getClass().getName(), getFormId(), getSelectProps(),
                new QFilter[]{current, orgFilter});
        inputs.add(ormInput);
    }

    /**
     * Pairs the current-period inputs with the same-period-last-year inputs built in parallel by
     * getResult(String).
     */
    protected static class OrderInputs {
        public final List<Input> inputs;
        public final List<Input> compareInputs;

        public OrderInputs(List<Input> inputs, List<Input> compareInputs) {
            this.inputs = inputs;
            this.compareInputs = compareInputs;
        }
    }

    /**
     * 统一处理结果，返回合并后的 DataSet
     *
     * @param tripBoards 作业会话
     * @param sum        汇总数据集
     * @return 结果 DataSet
     */
    protected static DataSet getResult(DataSetX sum, JobSession tripBoards) {
        // The output is attached to the set before commit, and its id is used after commit to read
        // the rows back. The commit waits up to 600 seconds.
        RowMeta rowMeta = sum.getRowMeta();
        DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);
        sum.output(dataSetOutput);
        tripBoards.commit(600, TimeUnit.SECONDS);
        return tripBoards.readDataSet(dataSetOutput.getId());
    }

    /**
     * Each pair of title getters returns a localized label in yuan and one in ten-thousand yuan,
     * for selection through getNewAmountTitle.
     */
    protected String getAmountTitle() {
        return ResManager.loadKDString("月结总额（元）", "TripBoard_5", "fi-er-business", new Object[0]);
    }

    protected String getTenThousandAmountTitle() {
        return ResManager.loadKDString("月结总额（万元）", "TripBoard_5_1", "fi-er-business", new Object[0]);
    }

    protected String getServiceTitle() {
        return ResManager.loadKDString("服务费（元）", "TripBoard_8", "fi-er-business", new Object[0]);
    }

    protected String getTenThousandServiceTitle() {
        return ResManager.loadKDString("服务费（万元）", "TripBoard_8_1", "fi-er-business", new Object[0]);
    }

    protected String getChangeTitle() {
        return ResManager.loadKDString("改签费（元）", "TripBoard_6", "fi-er-business", new Object[0]);
    }

    protected String getTenThousandChangeTitle() {
        return ResManager.loadKDString("改签费（万元）", "TripBoard_6_1", "fi-er-business", new Object[0]);
    }

    protected String getRefundTitle() {
        return ResManager.loadKDString("退票费（元）", "TripBoard_7", "fi-er-business", new Object[0]);
    }

    protected String getTenThousandRefundTitle() {
        return ResManager.loadKDString("退票费（万元）", "TripBoard_7_1", "fi-er-business", new Object[0]);
    }

}
