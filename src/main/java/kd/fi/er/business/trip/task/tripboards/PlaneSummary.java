/*
 * Rebuilds per-organisation flight booking summaries from flight bills. getResult chooses a
 * take-off window, deletes the stored summaries inside it and returns the date ranges, the plane
 * data handler and the summary entity type. planeSummary then loads the bills of each range and
 * groups them twice, by submitting company and by submitting department. It passes each grouping
 * to planeDataCount, which builds one summary row per organisation in parallel. Each row combines
 * handler totals with JSON statistics built from the take-off period and booking lead-time
 * helpers, and each range's rows are saved in one batch. The delete always runs before any save of
 * the new rows.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class PlaneSummary {

    /**
     * Shared logger; failures in this class are logged here and not rethrown.
     */
    private static Log logger = LogFactory.getLog(PlaneSummary.class);

    /**
     * One try wraps the loop over all ranges, so an exception escaping planeDataCount's own
     * catches ends the run for every remaining range and is only logged.
     */
    public void planeSummary(){
        try {
            Result result = getResult();
            for (OrderSummaryTask.DateRange dateRange : result.dateRanges) {
                // Both bounds are inclusive and use the range's startTime/endTime pair, while the
                // saved summary window below uses its start/end pair.
                QFilter timeFilter = new QFilter("takeofftime", ">=", dateRange.startTime).and(new QFilter("takeofftime", "<=", dateRange.endTime));
                DynamicObjectCollection planeBillDatas = QueryServiceHelper.query("er_planebill", "parentordernum,server,totalamount,servicefee,endorsementamount,refundamount,expcommitcomnum,expcommitdepnum,ticketstatus," +
                        "discount,sourcetravelerid,fromcityname,tocityname,takeofftime,ordertype,orderdate," +
                        "airlinename,sourcetravelerid.name,ordernum,id", new QFilter[]{timeFilter});
                // No summary rows are written for a range without flights.
                if (planeBillDatas.isEmpty()) {
                    continue;
                }
                // Each bill falls into exactly one company group and one department group, so
                // every flight is counted twice overall: once in a company row and once in a dept
                // row.
                Map<Long, List<DynamicObject>> comGroup = planeBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
                Map<Long, List<DynamicObject>> depGroup = planeBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));
                List<String> alreadyCalcOrder = new ArrayList<>(16);
                // The cast holds because getResult always creates a PlaneDataProcessHandle.
                planeDataCount(dateRange, comGroup, (PlaneDataProcessHandle) result.dataProcessHandle, result.type, "company", alreadyCalcOrder);
                for (Map.Entry<Long, List<DynamicObject>> entry : comGroup.entrySet()) {
                    alreadyCalcOrder.addAll(entry.getValue().stream().map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toList()));
                }
                planeDataCount(dateRange, depGroup, (PlaneDataProcessHandle) result.dataProcessHandle, result.type, "dept", alreadyCalcOrder);
            }
        } catch (Exception ex) {
            logger.error("planeSummary 报错", ex);
        }
    }


    /**
     * Builds and saves one er_plane_summary row per map entry for a single date range, storing
     * orgType as given so company and department rows can be told apart. Groups run on a parallel
     * stream. Everything per group is local except needAdd, and a failure in one group drops only
     * that group's row.
     */
    private static void planeDataCount(OrderSummaryTask.DateRange dateRange, Map<Long, List<DynamicObject>> groupData,
                                       PlaneDataProcessHandle dataProcessHandle, MainEntityType type, String orgType, List<String> alreadyCalcOrder) {

        List<DynamicObject> needAdd = Lists.newArrayList();
        // Statuses admitted to billData below; the summarydiscount filter further down accepts
        // only USED and UNUSED.
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        //按组织维度进行数据处理
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            HashMap<String, Object> resultMap = new HashMap<>(16);
            //组装数据
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);
            try {
                // Distinct traveller ids, skipping bills without one; because they come from a
                // Set, the order inside traveluser_tag is unspecified.
                Set<Long> travelUserIdSet = group.parallelStream()
                        .filter(obj -> obj.get("sourcetravelerid") != null)
                        .map(obj -> obj.getLong("sourcetravelerid")).collect(Collectors.toSet());
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("orgtype", orgType);
                List<BigDecimal> discounts = new ArrayList<>(16);
                // Keeps the raw discounts of USED or UNUSED bills that have both an amount and a
                // discount, and whose amount differs from ConvertUtil.getOrderAmountInit(). Unlike
                // totalDiscount below, Ctrip fractions are not scaled to percent here.
                discounts = group.parallelStream()
                        .filter(obj -> obj.get("totalamount") != null && obj.get("discount") != null &&
                                Arrays.asList("UNUSED", "USED").contains(obj.getString("ticketstatus")) &&
                                obj.getBigDecimal("totalamount")
                                        .compareTo(ConvertUtil.getOrderAmountInit()) != 0)
                        .map(obj -> obj.getBigDecimal("discount")).collect(Collectors.toList());
                dynamicObject.set("summarydiscount", discounts.isEmpty() ? BigDecimal.ZERO : discounts.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                // getOrDefault covers a missing key and the null check covers a key stored with
                // null, so none of these amount fields is ever null.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("p_month_amount", BigDecimal.ZERO) == null ?
                        BigDecimal.ZERO :  resultMap.getOrDefault("p_month_amount", BigDecimal.ZERO));
                dynamicObject.set("ordernums", resultMap.get("p_order_nums") == null ? 0 : resultMap.get("p_order_nums"));
                dynamicObject.set("summarychangeamount", resultMap.getOrDefault("p_changes_fee", BigDecimal.ZERO) == null ?
                        BigDecimal.ZERO :  resultMap.getOrDefault("p_changes_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryrefundamount", resultMap.getOrDefault("p_refund_fee", BigDecimal.ZERO) == null ?
                        BigDecimal.ZERO :  resultMap.getOrDefault("p_refund_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryservicefee", resultMap.getOrDefault("p_service_fee", BigDecimal.ZERO) == null ?
                        BigDecimal.ZERO :  resultMap.getOrDefault("p_service_fee", BigDecimal.ZERO));
                dynamicObject.set("orgid", orgId);
                // The row's window comes from dateRange.start/end, not from the startTime/endTime
                // pair used in the query.
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.start));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.end));
                List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                dynamicObject.set("traveluser_tag", String.join(",", collect));
                // 定义其他维度数据的summary对象
                JSONObject dataJson = new JSONObject();
                //---------------------订单列表数据---------------------//订单ID | 金额 | 服务费 | 改签费 | 退票费 | 票状态 | 订单类型 | 起飞时段 | 折扣 | 提前预订天数 | 提前预订区间 | 航司
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                // Holds one '$'-joined string per bill: id, total, service fee, change fee, refund
                // fee, status, order type, take-off period, discount, lead days, lead-day bucket
                // and airline. For example, a bill might read 42$1000$20$0$0$USED$O$04:00 -
                // 08:00$85$3$2-3$ followed by the airline name.
                JSONArray orderNums = new JSONArray();
                for (DynamicObject order : group) {
                    // A bill that throws is logged and left out of the list, while the rest of the
                    // group is still summarised.
                    try {
                        long  id = order.getLong("id");
                        BigDecimal totalamount = order.getBigDecimal("totalamount");
                        BigDecimal servicefee = order.getBigDecimal("servicefee");
                        BigDecimal endorsementamount = order.getBigDecimal("endorsementamount");
                        BigDecimal refundamount = order.getBigDecimal("refundamount");
                        Date takeOffTime = order.getDate("takeofftime");

                        String ticketstatus = order.getString("ticketstatus");
                        String orderType = order.getString("ordertype");
                        // Missing amounts print as 0 and a blank status prints as USED, so the
                        // numeric and status fields of each string are always filled.
                        totalamount = totalamount == null ? BigDecimal.ZERO : totalamount;
                        servicefee = servicefee == null ? BigDecimal.ZERO : servicefee;
                        endorsementamount = endorsementamount == null ? BigDecimal.ZERO : endorsementamount;
                        refundamount = refundamount == null ? BigDecimal.ZERO : refundamount;
                        ticketstatus = StringUtils.isEmpty(ticketstatus) ? "USED" : ticketstatus;
                        String timePeriod = getTimePeriod(format.format(takeOffTime));
                        BigDecimal disCount = order.getBigDecimal("discount");
                        // Lead days are -1 when orderdate is missing, which
                        // getAdvanceBookingPeriod places in the 0-1 bucket.
                        int days = calculateAdvanceBookingDays(order.getDate("orderdate"), order.getDate("takeofftime"));
                        String advanceBookingPeriod = getAdvanceBookingPeriod(days);
                        //如果是携程，处理折扣
                        if ("XIECHENG".equals(order.getString("server")) && disCount != null
                                && disCount.compareTo(BigDecimal.ZERO) > 0
                                && disCount.compareTo(BigDecimal.ONE) < 0) {
                            // A Ctrip discount strictly between 0 and 1 is a fraction, so 0.85
                            // becomes 85.00; any other value is printed unchanged.
                            disCount = disCount.multiply(new BigDecimal(100));
                        }
                        String importantValue = id + "$" + totalamount + "$" + servicefee + "$" + endorsementamount + "$" +
                                refundamount + "$" + ticketstatus + "$" + orderType + "$" + timePeriod + "$" + disCount
                                + "$" + days + "$" + advanceBookingPeriod+ "$" + order.getString("airlinename");
                        orderNums.add(importantValue);
                    } catch (Exception ex) {
                        logger.error("内部循环报错 确保不会中断整组数据:", ex);
                    }
                }

                dataJson.put("orderNumsAndAmount", orderNums);
                //---------------------O原始订单---------------------//
                List<DynamicObject> originOrder = group.stream().filter(planebill -> "O".equals(planebill.getString("ordertype"))
                        && planebill.getBigDecimal("totalamount") != null
                        && planebill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0).collect(Collectors.toList());

                //---------------------起飞时间分布---------------------//
                JSONObject takeoffTimeSpreadJson = new JSONObject();
                // Counts bills per four-hour take-off bucket, keyed by the period label; a label
                // seen again has its count incremented. For example, two 07:30 take-offs and one
                // at 21:10 give 04:00 - 08:00 = 2 and 20:00 - 23:59 = 1.
                group.forEach(planebill -> {
                    Date takeOffTime = planebill.getDate("takeofftime");
                    String timePeriod = getTimePeriod(format.format(takeOffTime));
                    // Guards the empty label from getTimePeriod; any HH:mm value produced by
                    // format lands in one of the six buckets.
                    if (StringUtils.isEmpty(timePeriod)) {
                        return;
                    }
                    if (takeoffTimeSpreadJson.containsKey(timePeriod)) {
                        Integer count = takeoffTimeSpreadJson.getInteger(timePeriod);
                        takeoffTimeSpreadJson.put(timePeriod, ++count);
                    } else {
                        takeoffTimeSpreadJson.put(timePeriod, 1);
                    }
                });
                dataJson.put("takeofftime", takeoffTimeSpreadJson);

                // Keeps bills with status USED, UNUSED or CHANGED and an amount that is present
                // and differs from the initial order amount. This list is both the source and the
                // divisor for the discount, lead-day and full-ticket figures below.
                List<DynamicObject> billData = group.stream().filter(planebill -> ticketStatus.contains(planebill.getString("ticketstatus"))
                        && planebill.getBigDecimal("totalamount") != null
                        && planebill.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0).collect(Collectors.toList());
                //---------------------折扣合计---------------------//
                BigDecimal[] totalDiscount = {BigDecimal.ZERO};
                // A Ctrip discount is added only when strictly between 0 and 1, scaled to percent,
                // so a Ctrip value of 0, or of 1 and above, adds nothing. Other suppliers'
                // discounts are added as stored. Bills without a discount are skipped.
                billData.forEach(planebill -> {
                    if (planebill.getBigDecimal("discount") == null) {
                        return;
                    }
                    if ("XIECHENG".equals(planebill.getString("server"))) {
                        BigDecimal ctripDiscount = planebill.getBigDecimal("discount");
                        if (ctripDiscount.compareTo(BigDecimal.ZERO) > 0 && ctripDiscount.compareTo(BigDecimal.ONE) < 0) {
                            totalDiscount[0] = totalDiscount[0].add(ctripDiscount.multiply(new BigDecimal(100)));
                        }
                    } else {
                        totalDiscount[0] = totalDiscount[0].add(planebill.getBigDecimal("discount"));
                    }
                });
                //---------------------提前预定天数---------------------//
                int[] totalDays = {0};
                // Sums lead days over billData; a bill missing either date contributes -1.
                billData.forEach(planebill -> {
                    int days = calculateAdvanceBookingDays(planebill.getDate("orderdate"), planebill.getDate("takeofftime"));
                    totalDays[0] = Integer.sum(days, totalDays[0]);
                });
                //---------------------全票不打折(订单)---------------------//
                JSONArray fullTicketJsonArray = new JSONArray();
                // Lists each bill whose percentage discount lies in the band checked below, with
                // traveller name, amount, order number, from-to route and the scaled discount.
                billData.forEach(planebill -> {
                    BigDecimal ticketDiscount = planebill.getBigDecimal("discount");
                    if (ticketDiscount == null) {
                        return;
                    } //部门&&个人 订单编号|名称|打折、金额(都打出来)、线路
                    // Ctrip fractions up to 1 are scaled to percentages, so 0.85 counts as 85.
                    if ("XIECHENG".equals(planebill.getString("server")) && ticketDiscount.compareTo(BigDecimal.ZERO) > 0
                            && ticketDiscount.compareTo(BigDecimal.ONE) <= 0) {
                        ticketDiscount = ticketDiscount.multiply(new BigDecimal(100));
                    }
                    // Both bounds are inclusive, so discounts from 70 to 100 qualify.
                    if (new BigDecimal(100).compareTo(ticketDiscount) >= 0 && new BigDecimal(70).compareTo(ticketDiscount) <= 0) {
                        JSONObject fullTicketJson = new JSONObject();
                        fullTicketJson.put("userName", planebill.getString("sourcetravelerid.name"));
                        fullTicketJson.put("orderAmount", planebill.getBigDecimal("totalamount"));
                        fullTicketJson.put("orderNum", planebill.getString("ordernum"));
                        fullTicketJson.put("lines", planebill.getString("fromcityname") + "-" + planebill.getString("tocityname"));
                        fullTicketJson.put("discount", ticketDiscount);
                        fullTicketJsonArray.add(fullTicketJson);
                    }
                });
                dataJson.put("fullticket", fullTicketJsonArray);
                //---------------------部门梯队改签退订单数&&部门梯队改签退订单率---------------------//G&&T改签退
                JSONObject deptRankChangeAndRefundJson = new JSONObject();
                // Collects change (G) and refund (T) bills with a valid amount, keyed by parent
                // order plus traveller name. The count below is the list size, so repeated keys
                // each count.
                List<String> fitOrders = group.stream().filter(plane -> ("G".equals(plane.getString("ordertype")) ||
                                "T".equals(plane.getString("ordertype")))
                                && plane.getBigDecimal("totalamount") != null && plane.getBigDecimal("totalamount")
                                .compareTo(ConvertUtil.getOrderAmountInit()) != 0).map(obj -> obj.getString("parentordernum") + obj.getString("sourcetravelerid.name")).collect(Collectors.toList());
                deptRankChangeAndRefundJson.put("changeAndRefundOrderNums", fitOrders.size());
                // Divides the change and refund count by the number of original (O) bills, rounded
                // half-up to 2 places, giving 0 when there are no originals. For example, 3 over 8
                // gives 0.38; the rate can exceed 1.
                deptRankChangeAndRefundJson.put("changeAndRefundOrderRate", originOrder.isEmpty() ? 0 :
                        new BigDecimal(fitOrders.size()).divide(new BigDecimal(originOrder.size()), 2, RoundingMode.HALF_UP));
                dataJson.put("deptrank-changeAndRefund", deptRankChangeAndRefundJson);
                //---------------------部门梯队平均折扣---------------------//
                JSONObject deptRankAverageDiscount = new JSONObject();
                // Averages over every billData bill, including those that added nothing to
                // totalDiscount. For example, discounts of 85 and 75 plus one null give 160/3 =
                // 53.33.
                deptRankAverageDiscount.put("averageDiscount", billData.isEmpty() ? 0 : totalDiscount[0].divide(new BigDecimal(billData.size()), 2, RoundingMode.HALF_UP));
                dataJson.put("deptrank-averageDiscount", deptRankAverageDiscount);
                //---------------------部门梯队提前预定天数---------------------//
                JSONObject deptRankAdvanceBookingDays = new JSONObject();
                // For example, lead days of 2, 5 and 10 give 17/3 = 5.67; the value is 0 when
                // billData is empty.
                deptRankAdvanceBookingDays.put("bookinadvancedays", billData.isEmpty() ? 0 : new BigDecimal(totalDays[0]).divide(new BigDecimal(billData.size()), 2, RoundingMode.HALF_UP));
                dataJson.put("deptrank-bookinadvancedays", deptRankAdvanceBookingDays);

                //set值到总表
                dynamicObject.set("otherdatasummary_tag", dataJson);
                // needAdd is a plain list shared by the parallel groups, so each add is serialised
                // on it.
                synchronized (needAdd) {
                    needAdd.add(dynamicObject);
                }
            } catch (Exception ex) {
                logger.error("plane报错", ex);
            }
        });

        if (!needAdd.isEmpty()) {
            // Saves all groups of this range in one call, after the parallel stream has finished.
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }

    }


    /**
     * 计算提前预订天数，任一日期为空时返回-1
     */
    public static int calculateAdvanceBookingDays(Date bookingDate, Date departureDate) {
        if (bookingDate == null || departureDate == null) {
            return -1;
        } // Convert Date to LocalDateTime
        LocalDateTime bookingTime = bookingDate.toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime departureTime = departureDate.toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDateTime();
        // Calculate the difference in hours
        long hoursBetween = ChronoUnit.HOURS.between(bookingTime, departureTime); // Convert hours to days
        // HOURS.between drops partial hours and any leftover hour then adds a day. So 30 hours
        // gives 1 remainder 6, that is 2 days; 23h59m counts as 23 hours, giving 1; exactly 48
        // hours gives 2; the same instant gives 0. A departure 30 hours before booking gives
        // -30/24 = -1, plus 1, so 0.
        int daysBetween = (int) (hoursBetween / 24);
        if (hoursBetween % 24 != 0) {
            daysBetween += 1; // Round up to the next whole day
        }
        return daysBetween;
    }



    /**
     * Buckets lead days as (days-1)-days, folding everything up to 1, including 0 and the -1
     * sentinel, into 0-1. For example, 2 gives 1-2 and 10 gives 9-10.
     */
    public static String getAdvanceBookingPeriod(int days) {
        if (days <= 1) {
            return "0-1";
        } else if (days <= 2) {
            return "1-2";
        } else if (days <= 3) {
            return "2-3";
        } else {
            return (days - 1) + "-" + days;
        }
    }

    /**
     * Maps an HH:mm string to a four-hour bucket label, lower bound inclusive and upper bound
     * exclusive. For example, 08:00 gives 08:00 - 12:00 and 07:59 gives 04:00 - 08:00. The last
     * bound, 23:59:59, prints as 23:59 because formatPeriod drops seconds, so 23:59 falls in 20:00
     * - 23:59. A string not in HH:mm form makes LocalTime.parse throw.
     */
    public static String getTimePeriod(String timeString) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime time = LocalTime.parse(timeString, formatter);
        LocalTime[] timePeriods = {
                LocalTime.of(0, 0),
                LocalTime.of(4, 0),
                LocalTime.of(8, 0),
                LocalTime.of(12, 0),
                LocalTime.of(16, 0),
                LocalTime.of(20, 0),
                LocalTime.of(23, 59, 59)
        };
        for (int i = 0; i < timePeriods.length - 1; i++) {
            if (!time.isBefore(timePeriods[i]) && time.isBefore(timePeriods[i + 1])) {
                return formatPeriod(timePeriods[i], timePeriods[i + 1]);
            }
        }
        return "";
    }

    private static String formatPeriod(LocalTime start, LocalTime end) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        return formatter.format(start) + " - " + formatter.format(end);
    }


    /**
     * Immutable holder for getResult's output; the handler is declared as the base type but is
     * always created as a PlaneDataProcessHandle.
     */
    private static class Result {
        public final List<OrderSummaryTask.DateRange> dateRanges;
        public final DataProcessHandle dataProcessHandle;
        public final MainEntityType type;

        public Result(List<OrderSummaryTask.DateRange> dateRanges, DataProcessHandle dataProcessHandle, MainEntityType type) {
            this.dateRanges = dateRanges;
            this.dataProcessHandle = dataProcessHandle;
            this.type = type;
        }
    }

    /**
     * Chooses the window to summarise again and clears it. Without plane data, both ends default
     * to the current time. Without a stored summary end, min stays at the earliest take-off, so
     * the whole history is summarised.
     */
    private static Result getResult() {
        DynamicObjectCollection summary = QueryServiceHelper.query("er_plane_summary", "max(summaryend) max", new QFilter[0]);
        DynamicObjectCollection planeDatas = QueryServiceHelper.query("er_planebill", "min(takeofftime) min,max(takeofftime) max", new QFilter[0]);
        Date min = new Date();
        Date max = new Date();
        if (!planeDatas.isEmpty() && planeDatas.get(0).getDate("min") != null) {
            min = planeDatas.get(0).getDate("min");
            max = planeDatas.get(0).getDate("max");
        }
        if (!summary.isEmpty()) {
            Date lastSummaryEnd = summary.get(0).getDate("max");
            if (lastSummaryEnd != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastSummaryEnd);
                // Summaries are rebuilt from the first of the month three months before the last
                // summary end.
                calendar.add(Calendar.MONTH, -3); // 往前推3个月重新汇总
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // The time of day from lastSummaryEnd is kept, since only the month and day
                // change. This start replaces the earliest take-off even when it lies before it.
                min = calendar.getTime();
                // Existing summaries whose window lies between that first of the month and the
                // latest take-off time are deleted first, because that whole span is recomputed
                // and saved again below; moving this delete after the save would wipe the fresh
                // rows.
                DeleteServiceHelper.delete("er_plane_summary",new QFilter[]{new QFilter("summaryend","<=",max),new QFilter("summarystart",">=",min)});
            }
        }

        List<OrderSummaryTask.DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
        PlaneDataProcessHandle dataProcessHandle = new PlaneDataProcessHandle();
        // The same entity type is used to create every summary row in planeDataCount.
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_plane_summary");
        return new Result(dateRanges, dataProcessHandle, type);
    }
}
