/*
 * Rebuilds hotel spend summaries per company and per department. hotelSummary works out a window
 * from hotel bill check-in dates, and if summaries already exist, restarts three months before the
 * latest summaryend and deletes the summaries inside that window. For each date range in the
 * window it queries the bills, groups them by company and by department, and hands each grouping
 * to hotelDataCount. hotelDataCount turns each group into one summary record and saves them in a
 * batch. Exceptions in the whole run are logged, not thrown.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class HotelSummary {
    private static final Log logger = LogFactory.getLog(HotelSummary.class);

    /**
     * 汇总酒店数据
     */
    public void hotelSummary(){
        try{
            // 取最大时间对应的记录，删除时间范围内的部分
            DynamicObjectCollection summary = QueryServiceHelper.query("er_hotel_summary", "max(summaryend) max", new QFilter[0]);
            // Both default to now and are used only when the bill query finds no bill.
            Date min = new Date();
            Date max = new Date();
            // Takes the earliest and latest check-in dates over all hotel bills; these set the
            // default window.
            DynamicObjectCollection hotelDatas = QueryServiceHelper.query("er_hotelbill", "min(checkindate) min,max(checkindate) max",new QFilter[0]);
            // If any bill has a check-in date, min is non-null, and max then comes from the same
            // rows.
            if (!hotelDatas.isEmpty() && hotelDatas.get(0).getDate("min") != null){
                min = hotelDatas.get(0).getDate("min");
                max = hotelDatas.get(0).getDate("max");
            }
            // 汇总表不空，则从已汇总的最大结束日期前三个月开始重新汇总
            if(!summary.isEmpty()){
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null){
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime( lastSummaryEnd );
                    // Steps back three months from the latest summaryend, to the first of that
                    // month; for example, a latest summaryend in June gives a min of 1 March.
                    calendar.add(Calendar.MONTH, -3);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    min = calendar.getTime();

                    // Deletes only summaries lying fully inside [min, max]. A summary that starts
                    // before min or ends after max is kept. When there are no bills, max is the
                    // current time.
                    DeleteServiceHelper.delete("er_hotel_summary", new QFilter[]{
                            new QFilter("summaryend", "<=", max),
                            new QFilter("summarystart", ">=", min)
                    });
                }
            }

            // Each range returned by getDateRanges is queried and summarised separately.
            List<OrderSummaryTask.DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
            HotelDataProcessHandle dataProcessHandle = new HotelDataProcessHandle();

            MainEntityType type = EntityMetadataCache.getDataEntityType("er_hotel_summary");
            for (OrderSummaryTask.DateRange dateRange : dateRanges) {
                // Both bounds are inclusive on checkindate.
                QFilter timeFilter = new QFilter("checkindate", ">=", dateRange.startTime).and(new QFilter("checkindate", "<=", dateRange.endTime));
                DynamicObjectCollection hotelBillDatas = QueryServiceHelper.query("er_hotelbill",
                        "totalamount,servicefee,unbookfee,expcommitcomnum,expcommitdepnum,sourcetravelerid,ordertype,cityname,checkindate,id",
                        new QFilter[]{timeFilter});
                if(hotelBillDatas.isEmpty()) {
                    continue;
                }

                Map<Long, List<DynamicObject>> comGroup = hotelBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
                Map<Long, List<DynamicObject>> depGroup = hotelBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));

                // The company pass and the department pass save separate records, told apart by
                // orgtype.
                hotelDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                hotelDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");
            }
        }catch (Exception ex){
            logger.error("hotelSummary 报错", ex);
        }

    }

    /**
     * Builds one summary record per organisation in parallel from the metrics filled in by
     * dataProcessHandle. The records are collected into a shared list and saved together at the
     * end.
     */
    private void hotelDataCount(OrderSummaryTask.DateRange dateRange, Map<Long, List<DynamicObject>> groupData,
                                HotelDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {
        List<DynamicObject> needAdd = Lists.newArrayList();
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            HashMap<String, Object> resultMap = new HashMap<>(16);
            // dataDeal fills resultMap with the h_* figures read below.
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);
            try{
                // Traveler ids are deduplicated through a set; bills with no traveler are skipped.
                Set<Long> travelUserIdSet = group.parallelStream().filter(obj -> obj.get("sourcetravelerid") != null).map(obj -> obj.getLong("sourcetravelerid")).collect(Collectors.toSet());
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("orgtype", orgType);
                // getOrDefault still returns null when the key is present but holds null, hence
                // the extra null check before falling back to zero.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("h_month_amount", BigDecimal.ZERO)==null ?BigDecimal.ZERO :resultMap.getOrDefault("h_month_amount", BigDecimal.ZERO));
                dynamicObject.set("ordernums", resultMap.get("h_order_nums")==null ? 0 :resultMap.get("h_order_nums"));
                dynamicObject.set("summaryrefundamount", resultMap.getOrDefault("h_refund_fee", BigDecimal.ZERO)==null ?BigDecimal.ZERO :resultMap.getOrDefault("h_refund_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryservicefee", resultMap.getOrDefault("h_service_fee", BigDecimal.ZERO)==null ?BigDecimal.ZERO :resultMap.getOrDefault("h_service_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryactivepeople", resultMap.getOrDefault("h_active_people", BigDecimal.ZERO)==null ?BigDecimal.ZERO :resultMap.getOrDefault("h_active_people", BigDecimal.ZERO));

                dynamicObject.set("orgid", orgId);
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.start));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.end));

                List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                // Stored comma-joined, for example ids 7 and 9 give "7,9"; the order follows the
                // set's iteration.
                dynamicObject.set("traveluser_tag", String.join(",", collect));
                JSONObject dataJson = new JSONObject();
                JSONArray orderNums = new JSONArray();

                for(DynamicObject order : group){
                    long id = order.getLong("id");
                    BigDecimal totalamount = order.getBigDecimal("totalamount");
                    BigDecimal servicefee = order.getBigDecimal("servicefee");
                    BigDecimal unbookfee = order.getBigDecimal("unbookfee");
                    String ordertype = order.getString("ordertype");

                    totalamount = totalamount == null ? BigDecimal.ZERO : totalamount;
                    servicefee = servicefee == null ? BigDecimal.ZERO : servicefee;
                    unbookfee = unbookfee == null ? BigDecimal.ZERO : unbookfee;
                    // Missing amounts become zero and a missing order type becomes "O", so every
                    // entry has five parts.
                    ordertype = StringUtils.isEmpty(ordertype) ? "O" : ordertype;

                    // For example, bill 12 with total 300, service fee 10, no unbook fee and no
                    // type gives "12$300$10$0$O".
                    orderNums.add(id + "$" + totalamount + "$" + servicefee + "$" + unbookfee + "$" + ordertype);
                }
                dataJson.put("orderNumsAndAmount", orderNums);
                dynamicObject.set("otherdatasummary_tag", dataJson);

                // The list is a plain ArrayList filled from parallel-stream threads, so adds are
                // serialised on it.
                synchronized (needAdd){
                    needAdd.add(dynamicObject);
                }
            }catch (Exception ex){
                logger.error("hotel报错", ex);
            }
        });

        // Nothing is saved when every group failed or the map was empty.
        if (!needAdd.isEmpty()) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }
}
