/*
 * Rebuilds stored train-ticket spending summaries from train bill rows, one record per
 * organization and date range. trainSummary picks a window from the bills' departure times,
 * deletes the stored summaries it is about to replace, splits the window with
 * OrderSummaryTask.getDateRanges and queries the bills of each range. Each range's bills are
 * grouped twice, by expense company and by expense department, and trainDataCount turns every
 * group into one summary object. That object holds the totals computed by TrainDataProcessHandle,
 * the traveler ids and a per-order detail list, and all records for one range and one grouping are
 * saved in a single batch.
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
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TrainSummary {

    private static final Log logger = LogFactory.getLog(TrainSummary.class);


    /**
     * Derives the window from the earliest and latest departure time; both start as the current
     * time, so with no dated bills the window collapses to the moment of the run. Any exception
     * that escapes, including one from deleting or saving, ends the run and is only logged.
     */
    public void trainSummary() {
        try {
            // The newest summary end already stored decides whether the whole bill history is
            // summarized or only a recent stretch is rebuilt.
            DynamicObjectCollection summary = QueryServiceHelper.query("er_train_summary", "max(summaryend) max", new QFilter[]{});
            Date min = new Date();
            Date max = new Date();
            DynamicObjectCollection trainDatas = QueryServiceHelper.query("er_trainbill", "min(departtime) min,max(departtime) max", new QFilter[]{});
            // A null minimum means no bill has a departure time, and the default window is kept.
            if (!trainDatas.isEmpty() && trainDatas.get(0).getDate("min") != null) {
                min = trainDatas.get(0).getDate("min");
                max = trainDatas.get(0).getDate("max");

            }
            if (!summary.isEmpty()) {
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null) {
                    // re-summarize the last three months before the latest summary end
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastSummaryEnd);
                    // Rewinds three months and then moves to day 1, e.g. an end on day 20 of the
                    // fifth month gives day 1 of the second month; ranges before that point keep
                    // their stored summaries.
                    calendar.add(Calendar.MONTH, -3);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    min = calendar.getTime();
                    // Removes stored summaries lying wholly inside the new window, so the ranges
                    // rebuilt below are not stored twice.
                    DeleteServiceHelper.delete("er_train_summary", new QFilter[]{new QFilter("summaryend", "<=", max),
                        new QFilter("summarystart", ">=", min)
                    });
                }
            }
            // Each range carries startTime and endTime for the bill query and start and end for
            // the stored summary bounds.
            List<OrderSummaryTask.DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);

            TrainDataProcessHandle dataProcessHandle = new TrainDataProcessHandle();
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_train_summary");

            for (OrderSummaryTask.DateRange dateRange : dateRanges) {
                QFilter timeFilter = (new QFilter("departtime", ">=", dateRange.startTime)).and(new QFilter("departtime", "<=", dateRange.endTime));

                // These fields are what dataDeal and the per-order detail string below read.
                DynamicObjectCollection trainBillDatas = QueryServiceHelper.query("er_trainbill", "totalamount,servicefee,passeger,expcommitcomnum,expcommitdepnum,ordertype,refundamount,departtime,arrivecity,id", new QFilter[]{timeFilter});
                if (trainBillDatas.isEmpty()) {
                    continue;
                }

                // Every bill lands in one company group and one department group, so it is counted
                // once under each orgtype, and readers must filter on orgtype to avoid double
                // counting.
                Map<Long, List<DynamicObject>> comGroup = trainBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> {
                    return obj.getLong("expcommitcomnum");
                }));
                Map<Long, List<DynamicObject>> depGroup = trainBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> {
                    return obj.getLong("expcommitdepnum");
                }));
                trainDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                trainDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");

            }
        } catch (Exception ex) {
            logger.error("trainSummary 报错", ex);
        }


    }


    /**
     * Builds one summary object per organization key for the given range and saves them together.
     * Groups run in parallel, so the shared needAdd list is touched only under its own lock and
     * the order of the saved records is not fixed.
     */
    private void trainDataCount(OrderSummaryTask.DateRange dateRange, Map<Long, List<DynamicObject>> groupData, TrainDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {
        List<DynamicObject> needAdd = Lists.newArrayList();
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            HashMap<String, Object> resultMap = new HashMap<>(16);

            // dataDeal fills resultMap with the group's totals under the t_ keys read below. It
            // sits outside the try, so an exception from it leaves this method and ends the whole
            // run in trainSummary.
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);

            try {
                // Distinct non-null passenger ids, e.g. bills for travelers 7, 7 and 9 give the
                // tag "7,9" in no fixed order.
                Set<Long> travelUserIdSet = group.parallelStream().filter(obj -> obj.get("passeger") != null).map(obj -> obj.getLong("passeger")).collect(Collectors.toSet());

                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("orgtype", orgType);
                // A missing or null total is stored as zero, and a missing order count as integer
                // 0.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("t_month_amount", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_month_amount", BigDecimal.ZERO));
                dynamicObject.set("ordernums", resultMap.get("t_order_nums") == null ? 0 : resultMap.get("t_order_nums"));
                dynamicObject.set("summaryrefundamount",resultMap.getOrDefault("t_refund_fee", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_refund_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryservicefee",resultMap.getOrDefault("t_service_fee", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_service_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryactivepeople",resultMap.getOrDefault("t_active_people", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_active_people", BigDecimal.ZERO));
                dynamicObject.set("orgid", orgId);
                // The stored bounds come from the range's start and end, and are what the delete
                // in trainSummary matches on later runs.
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.start));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.end));
                List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                dynamicObject.set("traveluser_tag", String.join(",", collect));
                JSONObject dataJson = new JSONObject();
                JSONArray orderNums = new JSONArray();
                // Encodes each order as id$total$servicefee$refund$type, with null amounts as 0
                // and an empty type as O; e.g. id 101, total 50.00, fee 5, no refund and no type
                // give "101$50.00$5$0$O".
                for (DynamicObject order : group) {
                    long id = order.getLong("id");
                    BigDecimal totalamount = order.getBigDecimal("totalamount");
                    BigDecimal servicefee = order.getBigDecimal("servicefee");
                    BigDecimal refundamount = order.getBigDecimal("refundamount");
                    String ordertype = order.getString("ordertype");
                    totalamount = totalamount == null ? BigDecimal.ZERO : totalamount;
                    servicefee = servicefee == null ? BigDecimal.ZERO : servicefee;
                    refundamount = refundamount == null ? BigDecimal.ZERO : refundamount;
                    ordertype = StringUtils.isEmpty(ordertype) ? "O" : ordertype;
                    orderNums.add(id + "$" + totalamount + "$" + servicefee + "$" + refundamount + "$" + ordertype);
                }
                dataJson.put("orderNumsAndAmount", orderNums);
                dynamicObject.set("otherdatasummary_tag", dataJson);
                synchronized (needAdd) {
                    needAdd.add(dynamicObject);
                }
            } catch (Exception ex) {
                // A failure while building one organization's record is logged and that
                // organization is left out, while the others are still saved.
                logger.error("train报错",ex);
            }

        });
        // No save call is made when every group failed or the map was empty.
        if (!needAdd.isEmpty()) {
        	SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }
}
