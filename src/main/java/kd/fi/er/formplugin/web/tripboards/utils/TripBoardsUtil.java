/*
 * Helpers for the travel dashboard pages. They work out which organizations the current user may
 * see and store them and a root organization in the page cache. They also turn amounts and
 * period-over-period rates into display strings, and split date spans into monthly or evenly sized
 * ranges. Large lists are converted in parallel on the ER_TRIP_TASK pool. setKeyFiguresToPageCache
 * relies on query and getRootOgrId, dealRateResult relies on isCrossBar, isZeroOrNull, getRate and
 * formatDecimal, and formatDecimal(Map) chains numberFormatter, digitalProcess and
 * formatDecimal(BigDecimal); apart from constants there is no shared state.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.TripBoardsConst;

import org.apache.commons.lang.StringUtils;

/**
 * @description：差旅看板公共工具类
 */
public class TripBoardsUtil {

    /**
     * Separator between levels of an organization fullname, so the number of parts after splitting
     * is the level depth used by getRootOgrId.
     */
    public static final String DELIMITER = "_";
    private static final Log logger = LogFactory.getLog(TripBoardsUtil.class);
    /**
     * 百万
     */
    public static final BigDecimal MILLION = new BigDecimal("1000000");
    /**
     * 千万
     */
    public static final BigDecimal TEN_MILLION = new BigDecimal("10000000");

    /**
     * Divisor that turns yuan into units of ten thousand in numberFormatter.
     */
    public static final BigDecimal TEN_THOUSAND = new BigDecimal("10000");

    /**
     * Threshold for ten-thousand display; numberFormatter and getAmountUnit both test strictly
     * greater than, so exactly 100000 stays in yuan.
     */
    public static final BigDecimal ONE_HUNDRED_THOUSAND = new BigDecimal("100000");

    /**
     * 分割控件key
     *
     * @param str 前端页面缓存控件value值
     * @return 返回控件value值字符数组
     */
    public static String[] splitByDelimiter(String str) {
        // For null or empty input the result is a one-element array holding an empty string, so a
        // caller counting parts gets 1, the same as a name with no delimiter.
        return StringUtils.isEmpty(str) ? "".split(DELIMITER) : str.split(DELIMITER);
    }

    /**
     * 读取权限信息并存入前端页面缓存中
     *
     * @param pageCache 前端页面缓存
     */
    public static void setKeyFiguresToPageCache(IPageCache pageCache) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("em").getId();
        String entityNum = "er_trip_boards_finance";
        String permItemId = "47150e89000000ac";
        // Permitted organizations of the current user for the "em" app and the finance dashboard
        // entity under the given permission item.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        List<Long> hasPermOrgs = permOrgRs.getHasPermOrgs();

        // With permission on all organizations, the platform root is used and no organization rows
        // are loaded.
        if (permOrgRs.hasAllOrgPerm()) {
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            pageCache.put("root", String.valueOf(rootOrgId));
        } else {
            int partitionSize = 200;
            Map<Object, DynamicObject> allOrgMap = Maps.newHashMapWithExpectedSize(hasPermOrgs.size());
            // Lists over 200 ids are loaded in chunks of 200 so each IN filter stays small; the
            // chunk maps are merged into one before the root is chosen.
            if (hasPermOrgs.size() > partitionSize) {
                List<List<Long>> partition = Lists.partition(hasPermOrgs, partitionSize);
                for (List<Long> orgIds : partition) {
                    allOrgMap.putAll(query(orgIds));
                }
                // The root is the permitted organization whose fullname has the fewest levels; if
                // nothing was loaded getRootOgrId yields -1, and that is what gets cached.
                pageCache.put("root", String.valueOf(getRootOgrId(allOrgMap)));
            } else {
                allOrgMap = query(hasPermOrgs);
                pageCache.put("root", String.valueOf(getRootOgrId(allOrgMap)));
            }
        }
        // Stored in both branches as ids joined by "#", so the page can rebuild the list from the
        // cache.
        pageCache.put("hasPermOrgs", StringUtils.join(hasPermOrgs,"#"));
    }

    /**
     * 获取权限信息
     *
     * @return {@link List}<{@link Long}>
     */
    public static List<Long> getHasPermOrgResult() {
        long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("em").getId();
        String entityNum = "er_trip_boards_finance";
        String permItemId = "47150e89000000ac";
        // Three lookups with different view codes for the same user, app, entity and permission
        // item.
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, entityNum, permItemId, Boolean.TRUE);
        HasPermOrgResult adminHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "01", appId, entityNum, permItemId, Boolean.TRUE);
        HasPermOrgResult sccHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "12", appId, entityNum, permItemId, Boolean.TRUE);
        List<Long> allHasPermOrgs = allPermOrgs.getHasPermOrgs();
        // The lists are simply concatenated onto the first result's list, so an organization
        // permitted under more than one view appears more than once.
        allHasPermOrgs.addAll(adminHasPermOrgs.getHasPermOrgs());
        allHasPermOrgs.addAll(sccHasPermOrgs.getHasPermOrgs());
        return allHasPermOrgs;
    }

    /**
     * 查询当前用户拥有权限的组织信息
     *
     * @param orgIds 组织id
     * @return {@link Map}<{@link Object}, {@link DynamicObject}>
     */
    public static Map<Object, DynamicObject> query(List<Long> orgIds) {
        // Loads cached organization-structure rows with fullname and org for the given ids in view
        // 15; the map is keyed by the row's primary key, not by organization id.
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure", "fullname,org", new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("view", "=", 15)});
    }

    /**
     * 获取根组织id
     *
     * @param orgMap 组织信息map
     * @return long
     */
    public static long getRootOgrId(Map<Object, DynamicObject> orgMap) {
        // Scans for the smallest depth; because the test is strict, a tie keeps the first entry in
        // the map's iteration order. For fullnames "A_B" and "A_B_C" the organization of "A_B"
        // wins with depth 2.
        int minLength = Integer.MAX_VALUE;
        long orgId = -1L;
        Set<Map.Entry<Object, DynamicObject>> entries = orgMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : entries) {
            DynamicObject org = entry.getValue();
            String fullname = org.getString("fullname");
            Long id = ErCommonUtils.getPk(org.get("org"));
            int depth = splitByDelimiter(fullname).length;
            if (depth < minLength) {
                minLength = depth;
                // A row with no organization id is recorded as 0, while an empty map leaves the
                // initial -1.
                orgId = id == null ? 0 : id;
            }
        }
        return orgId;
    }

    /**
     * 小数精度处理
     *
     * @param digital 计算数据
     * @return 精度处理之后的数据
     */
    public static BigDecimal digitalProcess(Object digital) {
        if (digital == null) {
            return null;
        }
        // Parses through toString, so any numeric object or string is accepted and a non-numeric
        // one throws NumberFormatException.
        BigDecimal bigDecimal = new BigDecimal(digital.toString());
        // 2位数小数点， 四舍五入
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        // Values that round to zero become null, e.g. 0.004 gives 0.00 and then null, which
        // formatDecimal(BigDecimal) later prints as "0.00".
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        return bigDecimal;
    }

    /**
     * 是否是横杠
     *
     * @param compareObject 比较对象
     * @param object        对象
     * @return {@link Boolean}
     */
    public static Boolean isCrossBar(Object compareObject, Object object) {
        // True when either argument is the placeholder string "-", meaning no comparable value.
        if (!"-".equals(compareObject) && !"-".equals(object)) {
            return false;
        }
        return true;
    }

    /**
     * 获取对比率
     *
     * @param compareData 比较数据
     * @param data        数据
     * @return {@link BigDecimal}
     */
    public static BigDecimal getRate(Object compareData, Object data) {
        // Relative change (data - compare) / compare, rounded half up to 4 places; compare 200 and
        // data 250 give 50 / 200 = 0.2500. A zero compare value would throw ArithmeticException,
        // so dealRateResult screens it first.
        BigDecimal compareDecimal = new BigDecimal(compareData.toString());
        BigDecimal bigDecimal = new BigDecimal(data.toString());
        BigDecimal subtract = bigDecimal.subtract(compareDecimal);
        return subtract.divide(compareDecimal, 4, RoundingMode.HALF_UP);
    }

    /**
     * 处理率结果
     *
     * @param resultMap    结果映射
     * @param compareData  比较数据
     * @param data         数据
     * @param arrowKey     涨跌标识key
     * @param rateKey      比率key
     */
    public static void dealRateResult(Map<String, Object> resultMap, Object compareData, Object data, String arrowKey, String rateKey) {

        // The dash test must come before isZeroOrNull, which parses compareData and would throw on
        // "-". In this case the rate shows "-", the arrow is the string "null", and the style is
        // the same value used for the equal case.
        if (isCrossBar(compareData, data) || isZeroOrNull(compareData) || Objects.isNull(data)) {
            resultMap.put(rateKey, "-");
            resultMap.put(arrowKey, "null");
            resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMDA7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
            return;
        }

        //最新值-对比值/对比值
        BigDecimal bigDecimal = getRate(compareData, data);
        //判断涨跌幅
        if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
            resultMap.put(arrowKey, "down");
            resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMEI5Mjg7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
        } else if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
            resultMap.put(arrowKey, "up");
            resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiNGRjUyNTI7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
        } else {
            resultMap.put(arrowKey, "eq");
            resultMap.put(rateKey + "_font", "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMDA7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
        }
        //四舍五入2位小数
        resultMap.put(rateKey, formatDecimal(bigDecimal.abs().multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP)) + "%");
    }

    /**
     * 是否为零或空
     *
     * @param compareData 比较数据
     * @return boolean
     */
    private static boolean isZeroOrNull(Object compareData) {
        // Null and any numeric zero such as "0.00" count as zero, since compareTo ignores scale.
        if (compareData == null) {
            return true;
        }
        BigDecimal compareDecimal = new BigDecimal(compareData.toString());
        if (compareDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 格式化结果，将数值型数据变为String
     *
     * @param resultMap 待格式化结果
     */
    public static void formatDecimal(Map<String, Object> resultMap) {
        // BigDecimal values are replaced by display strings and null values by "-"; other types
        // are left untouched. 123456.789 is over 100000, so it becomes 12.35 and then "12.35";
        // 5000 becomes "5,000.00". The unit is not part of the string; getAmountUnit gives it for
        // the same raw value.
        for (Map.Entry<String, Object> entry: resultMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof BigDecimal) {
                BigDecimal newValue = (BigDecimal) value;
                newValue = digitalProcess(numberFormatter(newValue));
                resultMap.put(entry.getKey(), formatDecimal(newValue));
            } else if (value == null) {
                resultMap.put(entry.getKey(), "-");
            }
        }
    }

    /**
     * 格式化金额
     *
     * @param bigDecimal 小数位
     * @return {@link String}
     */
    public static String formatDecimal(BigDecimal bigDecimal) {
        // Null prints as "0.00" rather than failing.
        if (bigDecimal == null) {
            bigDecimal = BigDecimal.ZERO;
        }
        // Grouping commas and exactly two decimals; DecimalFormat rounds HALF_EVEN by default,
        // which only matters when the input has more than two places.
        DecimalFormat format = new DecimalFormat("#,##0.00");
        return format.format(bigDecimal);
    }

    /**
     * 数字格式化
     * 万元单位
     *
     * @param bigDecimal 数字
     * @return {@link BigDecimal}
     */
    public static BigDecimal numberFormatter(BigDecimal bigDecimal) {
        //保留的小数位数
        if (ONE_HUNDRED_THOUSAND.compareTo(bigDecimal) < 0) {
            // Example: 250000 becomes 25.00, in units of ten thousand.
            return bigDecimal.divide(TEN_THOUSAND, 2, RoundingMode.HALF_UP);
        }
        return bigDecimal;
    }

    /**
     * Unit key matching numberFormatter for the same raw amount; null falls back to "yuan".
     */
    public static String getAmountUnit(BigDecimal bigDecimal) {
        if (Objects.nonNull(bigDecimal) && ONE_HUNDRED_THOUSAND.compareTo(bigDecimal) < 0) {
            return "tenThousand";
        }
        return "yuan";
    }

    /**
     * 机构过滤
     *
     * @param filterData 数据
     * @param finalOrgIds 机构id
     * @return 过滤后的数据
     */
    public static List<DynamicObject> orgFilterFun(List<DynamicObject> filterData, Set<Long> finalOrgIds) {
        // A row is kept if either its company or its department id is in the set; rows with both
        // ids null are dropped. The parameter is reassigned, so the caller's list is not changed,
        // and the ordered collect keeps the input order.
        filterData = filterData.parallelStream()
                .filter(obj -> (obj.get("expcommitcomnum") != null && finalOrgIds.contains(obj.getLong("expcommitcomnum")))
                        || (obj.get("expcommitdepnum") != null && finalOrgIds.contains(obj.getLong("expcommitdepnum"))))
                .collect(Collectors.toList());
        return filterData;
    }

    /**
     * 获得总金额
     *
     * @param dataList 数据清单
     * @return double
     */
    @SafeVarargs
    public static double getTotalamount(List<DynamicObject>... dataList) {
        //订单总金额
        double all = 0.0;
        // Adds each list's sum to the running total, skipping rows whose totalamount is null or
        // equals ConvertUtil.getOrderAmountInit(). Amounts are parsed into double, and calling
        // with no lists returns 0.0.
        for (List<DynamicObject> dynamicObjects : dataList) {
            all = Double.sum(dynamicObjects.parallelStream().filter(obj ->
                            obj.get("totalamount") != null && obj.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                    .mapToDouble(obj -> Double.parseDouble(obj.get("totalamount").toString()))
                    .summaryStatistics().getSum(), all);
        }
        return all;
    }

    /**
     * 日期转换
     * @param date
     * @return java.util.Date
     */
    public static Date converLocalDataToDate(LocalDate date) {
        // Midnight of the given day in the JVM default time zone.
        return Date.from(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
    }


    /**
     *
     * 日期转换
     * @param date
     * @return java.time.LocalDate
     */
    public static LocalDate convertDateToLocalDate(Date date) {
        // Calendar day of the instant in the JVM default time zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }


    /**
     *
     * 根据时间范围 获得该时间范围内每个月的最大日期和最小日期
     * @param startDate
     * @param endDate
     * @return java.util.List<kd.fi.er.business.trip.task.tripboards.OrderSummaryTask.DateRange>
     */
    public static List<OrderSummaryTask.DateRange> getMonthlyDateRanges(LocalDate startDate, LocalDate endDate) {
        List<OrderSummaryTask.DateRange> dateRanges;
        LocalDate firstStart;
        LocalDate firstEnd;
        LocalDate currentStart;
        LocalDate currentEnd;
        //结束时间取当月月底
        endDate = endDate.withDayOfMonth(endDate.lengthOfMonth());
        // 检查边界情况
        if (!startDate.isBefore(endDate)) {
            return new ArrayList<>();
        }
        dateRanges = new ArrayList<>(16);

        // 添加第一个月的时间范围, 开始时间为初始传入的开始时间
        firstStart = startDate;
        firstEnd = startDate.withDayOfMonth(startDate.lengthOfMonth());
        // Each DateRange carries the two dates plus day-start and day-end timestamps for the same
        // span.
        dateRanges.add(new OrderSummaryTask.DateRange(firstStart, firstEnd, firstStart.atTime(LocalTime.MIN), firstEnd.atTime(LocalTime.MAX)));

        // 添加中间的完整月份，同时处理年度交界
        currentStart = firstEnd.plusDays(1);
        // 检查end, 若end与endDate所属月份为同一个月，则不在添加
        while (currentStart.isBefore(endDate.withDayOfMonth(1))) {
            currentEnd = currentStart.withDayOfMonth(currentStart.lengthOfMonth());
            dateRanges.add(new OrderSummaryTask.DateRange(currentStart, currentEnd, currentStart.atTime(LocalTime.MIN), currentEnd.atTime(LocalTime.MAX)));
            currentStart = currentEnd.plusDays(1);
        }

        // 添加最后一个月的时间范围，为什么需要判断在时间区间内，因为可能开始时间和结束时间同一个月
        if (currentStart.isBefore(endDate)) {
            dateRanges.add(new OrderSummaryTask.DateRange(currentStart, endDate, currentStart.atTime(LocalTime.MIN), endDate.atTime(LocalTime.MAX)));
        }
        return dateRanges;
    }



    /**
     * 返回一个空的图表默认样式，用于响应有空数据的情况
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getNullChartMap() {
        Map<String, Object> commandMap;
        Map<String, Object> legendMap;
        // Built fresh on each call, so a caller may change the returned map.
        commandMap = Maps.newHashMapWithExpectedSize(16);
        legendMap = Maps.newHashMapWithExpectedSize(16);
        legendMap.put("data", new JSONArray());
        commandMap.put("legend", legendMap);
        commandMap.put("series", new JSONArray());
        commandMap.put("grid", new JSONObject());
        commandMap.put("isMerge", true);
        commandMap.put("graphic", new JSONArray());
        return commandMap;
    }


    /**
     * 将开始日期到结束日期的时间范围按天数均分为若干段，最后一段截止到结束日期
     * @param param
     * @return java.util.List<kd.fi.er.business.trip.task.tripboards.OrderSummaryTask.DateRange>
     */
    public static List<OrderSummaryTask.DateRange> getPairs(Map<String, Object> param) {
        List<OrderSummaryTask.DateRange> pairs;
        LocalDate currentStartDate;
        LocalDate currentEnd;
        // There are 32 segments, or 12 when the span is under 32 days, and one a day when it is
        // under 12 days. averageDays is truncated, and the last segment takes the remainder. For
        // 95 days, 31 segments of 2 days are made and the last covers days 62 to 95.
        int timeDays = TripBoardsConst.TIME_DAYS;
        // Both keys must hold LocalDate values, as put there by createParamMap; a missing key
        // leads to a NullPointerException in the check below.
        LocalDate startDate = (LocalDate) param.get("beginDate");
        LocalDate endDate = (LocalDate) param.get("endDate");
        // 检查边界情况
        if (!(startDate.isBefore(endDate))) {
            return new ArrayList<>();
        }

        // 计算总天数
        long totalDays = ChronoUnit.DAYS.between(startDate, endDate);

        // 如果不足32天，就只生成12个对（不足12天时每天一对）
        if (totalDays < timeDays) {
            timeDays = (int) Math.min(12, totalDays);
        }

        // 计算平均每段天数
        long averageDays = totalDays / timeDays;

        pairs = new ArrayList<>(timeDays);
        currentStartDate = startDate;

        // With 10 days, from Jan 1 to Jan 11, averageDays is 1, so the first nine segments are
        // single days Jan 1..Jan 9 and the last runs Jan 10..Jan 11.
        for (int i = 0; i < timeDays; i++) {
            // 确定当前段的结束日期
            currentEnd = (i == timeDays - 1) ? endDate : currentStartDate.plusDays(averageDays - 1);
            pairs.add(new OrderSummaryTask.DateRange(currentStartDate, currentEnd, currentStartDate.atTime(LocalTime.MIN), currentEnd.atTime(LocalTime.MAX)));
            // The next segment starts the day after the previous one ends, so segments never
            // overlap and leave no gaps.
            currentStartDate = currentEnd.plusDays(1);
        }
        return pairs;
    }


    /**
     * 构造包含开始日期、结束日期和请求上下文的参数map
     * @param beginDate
     * @param endDate
     * @param context
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> createParamMap(LocalDate beginDate, LocalDate endDate,RequestContext context) {
        // ConcurrentHashMap rejects null values, so a null date or context throws
        // NullPointerException here.
        Map<String, Object> param = new ConcurrentHashMap<>(4);
        param.put("beginDate", beginDate);
        param.put("endDate", endDate);
        param.put("context", context);
        return param;
    }

    /**
     * 根据传入组织id 查询bos_org 中所对应的name, 并返回 key值为orgId, value值为name的数据
     * @param orgIdList
     * @return java.util.Map<java.lang.Long,java.lang.String>
     */
    public static Map<Long, String> getOrganizationInfo(List<Long> orgIdList) {
        // The query runs on the ER_TRIP_TASK pool and the caller blocks on get. An org with no
        // name is left out of the map; any failure is logged and yields an empty map.
        Future<DynamicObjectCollection> future = ThreadService.submit(() -> QueryServiceHelper
                .query("bos_org", "name,id", new QFilter[]{new QFilter("id", "in", orgIdList)}), TaskType.ER_TRIP_TASK);
        try {
            DynamicObjectCollection orgs = future.get();
            // A duplicate id makes toMap throw IllegalStateException, which the catch below turns
            // into an empty map.
            return orgs.stream().filter(obj -> obj.getString("name") != null)
                    .collect(Collectors.toMap(obj -> obj.getLong("id"),
                            obj -> obj.getString("name")));
        } catch (Exception ex) {
            logger.error("getOrganizationInfo error", ex);
            return new HashMap<>();
        }

    }


    /**
     * Deserializes the maps into DynamicObjects of the given entity type in chunks of 10000 on the
     * ER_TRIP_TASK pool, using the caller's RequestContext, then appends the results to
     * returnData. Empty input returns at once without touching returnData.
     */
    public static void convertDynamicObject(MainEntityType dataEntityType, List<LinkedHashMap> datas, List<Object> returnData) {
        if (datas.isEmpty()) {
            return;
        }
        // Workers add at the same time, hence the synchronized list; the order across chunks
        // follows completion, not the input.
        List<DynamicObject> tempData = Collections.synchronizedList(new ArrayList<>());
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntityType);
        // Non-database properties and default values are included in deserialization.
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        //每组10000条
        List<List<LinkedHashMap>> partition = Lists.partition(datas, 10000);
        // One count per chunk. countDown sits in finally so await returns even when a chunk fails;
        // a failing chunk logs an error, and only the rows converted before the failure are kept.
        CountDownLatch count = new CountDownLatch(partition.size());
        for (int i = 0; i < partition.size(); i++) {
            List<LinkedHashMap> linkedHashMaps =partition.get(i);
            ThreadService.execute(() -> {
                try {
                    linkedHashMaps.forEach(linkedHashMap -> {
                        tempData.add((DynamicObject) jser.deserializeFromMap(linkedHashMap, new DynamicObject(dataEntityType)));
                    });
                } catch (Exception ex) {
                    logger.error("转动态对象失败:", ex);
                } finally {
                    count.countDown();
                }
            }, TaskType.ER_TRIP_TASK, RequestContext.get());
        }
        try {
            // If waiting is interrupted, the error is logged and whatever has been converted so
            // far is still appended.
            count.await();
        } catch (Exception ex) {
            logger.error("等待异常:", ex);
        }

        returnData.addAll(tempData);

    }


    /**
     * 获取指定日期范围内包含的每个月
     *
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @param pattern    日期格式
     * @return {@link List}<{@link String}>
     */
    public static List<String> getMonthsBetweenDates(LocalDate startDate, LocalDate endDate, String pattern) {
        List<String> months = new ArrayList<>(16);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        LocalDate current = startDate.withDayOfMonth(1);
        // Runs from the first month through the end date's month inclusive. For 2024-11-20 to
        // 2025-01-05 with "yyyy-MM" it gives "2024-11", "2024-12" and "2025-01"; a start in a
        // later month than the end yields an empty list.
        while (current.isBefore(endDate.withDayOfMonth(1).plusMonths(1))) {
            months.add(current.format(formatter));
            current = current.plusMonths(1);
        }
        return months;
    }
}
