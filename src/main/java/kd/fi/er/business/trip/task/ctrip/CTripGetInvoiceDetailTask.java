/*
 * Runs as a scheduled task that asks the Ctrip trip service for invoice details on pending invoice
 * orders. It does nothing but log when the Ctrip supplier is not enabled. Otherwise it loads the
 * invoice-order bills whose status is "2" and whose server is Ctrip, groups their ids by account,
 * and passes that map to the service in one call. executeTask dispatches a business job that runs
 * this class under the current user and language.
 */
package kd.fi.er.business.trip.task.ctrip;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripGetInvoiceDetailTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CTripGetInvoiceDetailTask.class);

    public CTripGetInvoiceDetailTask() {
    }

    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.XIECHENG.name());
        if (!isEnble) {
            logger.info("商旅集成,携程服务商未启用,调度任务未执行");
        } else {
            logger.info("商旅集成,携程发票接收,调度任务开始,executeGetInvoiceDetailTask");
            // Both filters must match: bills in invoice status "2" and also belonging to the Ctrip
            // server.
            DynamicObject[] invoiceOrders = ErDaoFactory.getInstance("er_invoiceorderbill").query((new QFilter("invoicestatus", "=", "2")).and(new QFilter("server", "=", Supplier.XIECHENG.getValue())));
            ITripService tripService = TripServiceFactory.getTripService("CTripService");
            if (null != invoiceOrders && invoiceOrders.length != 0) {
                // Builds a map from account id to the bill ids under it. For example, bills 1 and
                // 2 on account A and bill 3 on account B give {A:[1,2], B:[3]}.
                Map<String, List<Object>> accountOrderIds = (Map) Stream.of(invoiceOrders).collect(Collectors.groupingBy((v) -> {
                    return v.getString("accountid");
                }, Collectors.mapping((v) -> {
                    return v.getString("id");
                }, Collectors.toList())));
                logger.info("商旅集成,携程发票接收,调度任务入参:" + JSON.toJSONString(accountOrderIds));
                if (null != accountOrderIds && accountOrderIds.size() != 0) {
                    // A service failure is logged and swallowed, so the scheduled run still ends
                    // normally.
                    try {
                        tripService.getInvoiceDetail(accountOrderIds);
                    } catch (Exception e) {
                        logger.error("商旅集成,携程发票接收,调度任务失败:", e);
                    }

                }
            }
        }
    }

    public static void executeTask() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        // The job id is fixed, so each dispatch describes the same job.
        jobInfo.setId("GetInvoiceDetailTask");
        jobInfo.setName(ResManager.loadKDString("获取携程发票定时任务", "CTripGetInvoiceDetailTask_0", "fi-er-business", new Object[0]));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setTaskClassname(CTripGetInvoiceDetailTask.class.getName());
        // The user id from the request context is parsed as a long; a non-numeric id would throw
        // NumberFormatException before the dispatch.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobClient.dispatch(jobInfo);
    }
}
