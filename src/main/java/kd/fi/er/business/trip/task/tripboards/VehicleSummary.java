/*
 * Rebuilds stored car-hire spending summaries from vehicle bill rows, one record per organization,
 * vehicle type and date range. vehicleSummary chooses and clears the window, splits it with
 * OrderSummaryTask.getDateRanges and queries the bills of each range by use time. The bills are
 * grouped by expense company and by expense department, and vehicleDataCount splits each group
 * again by vehicle type before building a record from the figures of VehicleDataProcessHandle. The
 * order-detail list here holds only id and total, and the records for one range and one grouping
 * are saved in one batch.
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class VehicleSummary {
    private static final Log logger = LogFactory.getLog(VehicleSummary.class);



    /**
     * Uses the same window rule as the train summary, but on usetime. The window runs from the
     * earliest to the latest use time, both defaulting to now when there are no bills. When
     * summaries exist, the start is pulled back to the first of the month three months before the
     * newest summary end. Any exception ends the run and is only logged.
     */
    public void vehicleSummary() {
        try {
            DynamicObjectCollection summary = QueryServiceHelper.query("er_vehicle_summary", "max(summaryend) max", new QFilter[]{});
            Date min = new Date();
            Date max = new Date();
            DynamicObjectCollection vehicleDatas = QueryServiceHelper.query("er_vehiclebill", "min(usetime) min,max(usetime) max", new QFilter[]{});
            if (!vehicleDatas.isEmpty() && vehicleDatas.get(0).getDate("min") != null) {
                min = vehicleDatas.get(0).getDate("min");
                max = vehicleDatas.get(0).getDate("max");
            }
            if (!summary.isEmpty()) {
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null) {
                    // re-summarize the last three months before the latest summary end
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastSummaryEnd);
                    calendar.add(Calendar.MONTH, -3);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    min = calendar.getTime();
                    // Deletes stored summaries lying wholly between the rewound start and the
                    // newest use time, so the rebuilt ranges replace them instead of adding
                    // duplicates.
                    DeleteServiceHelper.delete("er_vehicle_summary", new QFilter[]{
                        new QFilter("summaryend", "<=", max),
                        new QFilter("summarystart", ">=", min)
                    });
                }
            }
            // Each range supplies startTime and endTime for the bill query and start and end for
            // the stored bounds.
            List<OrderSummaryTask.DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
            VehicleDataProcessHandle dataProcessHandle = new VehicleDataProcessHandle();
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_vehicle_summary");

            for (OrderSummaryTask.DateRange dateRange : dateRanges) {
                // Both bounds are inclusive.
                QFilter timeFilter = (new QFilter("usetime", ">=", dateRange.startTime)).and(new QFilter("usetime", "<=", dateRange.endTime));
                DynamicObjectCollection vehicleBillDatas = QueryServiceHelper.query("er_vehiclebill", "totalamount,servicefee,expcommitcomnum,expcommitdepnum,passeger,vehicletype,orderstatus,distance,usetime,id", new QFilter[]{timeFilter});

                if (vehicleBillDatas.isEmpty()) {
                    continue;
                }

                // Every bill falls into one company group and one department group, so each bill
                // is counted once per orgtype, and readers must filter on orgtype.
                Map<Long, List<DynamicObject>> comGroup = vehicleBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> {
                    return obj.getLong("expcommitcomnum");
                }));
                Map<Long, List<DynamicObject>> depGroup = vehicleBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> {
                    return obj.getLong("expcommitdepnum");
                }));
                vehicleDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                vehicleDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");

            }
        } catch (Exception ex) {
            logger.error("vehicleSummary 报错", ex);
        }

    }

    /**
     * Builds the records for one range and one orgtype, one per organization and vehicle type,
     * e.g. an organization with bills of two vehicle types yields two records. Organizations and
     * vehicle types are both processed in parallel, so needAdd is shared across all of those tasks
     * and guarded by its own lock.
     */
    private void vehicleDataCount(OrderSummaryTask.DateRange dateRange, Map<Long, List<DynamicObject>> groupData, VehicleDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {
        List<DynamicObject> needAdd = Lists.newArrayListWithCapacity(16);
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            try {

                // A second grouping inside the organization, so totals and traveler tags are kept
                // per vehicle type.
                Map<Long, List<DynamicObject>> vehicleGroup = group.parallelStream().collect(Collectors.groupingBy(obj -> {
                    return obj.getLong("vehicletype");
                }));

                vehicleGroup.entrySet().parallelStream().forEach(vehicleTypeEntry -> {
                    HashMap<String, Object> resultMap = new HashMap<>(16);
                    List<DynamicObject> value = vehicleTypeEntry.getValue();

                    // Unlike the train summary, dataDeal runs inside the organization's try, so
                    // its exceptions are caught per organization instead of ending the run.
                    dataProcessHandle.dataDeal(resultMap, value, Boolean.FALSE);
                    Set<Long> travelUserIdSet = value.parallelStream().filter(obj -> obj.get("passeger") != null).map(obj -> obj.getLong("passeger")).collect(Collectors.toSet());

                    DynamicObject dynamicObject = new DynamicObject(type);
                    dynamicObject.set("orgtype", orgType);
                    // The average mile price may come back as the text "-", which is stored as
                    // zero, as are a missing key and a null value.
                    Object avgMilePrice = resultMap.getOrDefault("v_avmile_price", BigDecimal.ZERO);
                    dynamicObject.set("summaryavmileprice", avgMilePrice == null ? BigDecimal.ZERO : ("-".equals(avgMilePrice.toString()) ? BigDecimal.ZERO : avgMilePrice));
                    // The amount is taken from the bills themselves through getTotalamount, while
                    // the other figures come from resultMap.
                    dynamicObject.set("summaryamount", TripBoardsUtil.getTotalamount(value));
                    dynamicObject.set("ordernums", resultMap.get("v_order_nums") == null ? 0 : resultMap.get("v_order_nums"));
                    dynamicObject.set("summaryactivepeople",resultMap.getOrDefault("v_active_people", BigDecimal.ZERO) == null ?BigDecimal.ZERO :resultMap.getOrDefault("v_active_people", BigDecimal.ZERO));
                    dynamicObject.set("orgid", orgId);
                    dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.start));
                    dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.end));
                    // The vehicle type key is stored with the record, so one organization and
                    // range can have several summaries.
                    dynamicObject.set("vehicletype", vehicleTypeEntry.getKey());
                    // Distinct non-null passenger ids joined with commas in no fixed order, e.g.
                    // travelers 3, 3 and 8 give "3,8".
                    List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                    dynamicObject.set("traveluser_tag", String.join(",", collect));

                    JSONObject dataJson = new JSONObject();
                    JSONArray orderNums = new JSONArray();
                    // Each order is encoded as id$total with a null total as 0, e.g. id 55 with no
                    // amount gives "55$0".
                    for (DynamicObject order : value) {
                        long id = order.getLong("id");
                        BigDecimal totalamount = order.getBigDecimal("totalamount");
                        totalamount = totalamount == null ? BigDecimal.ZERO : totalamount;
                        orderNums.add(id + "$" + totalamount);
                    }
                    dataJson.put("orderNumsAndAmount", orderNums);
                    dynamicObject.set("otherdatasummary_tag", dataJson);
                    synchronized (needAdd) {
                        needAdd.add(dynamicObject);
                    }
                });
            } catch (Exception ex) {
                // An exception from any vehicle type abandons the rest of that organization's work
                // and is logged; records already added, including those of other organizations,
                // are still saved.
                logger.error("vehicle报错", ex);
            }
        });
        // No save call is made when nothing was built for this range and orgtype.
        if (!needAdd.isEmpty()) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }


}
