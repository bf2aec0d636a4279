/*
 * Lets a user pick people, organizations or bill numbers and push them on demand to the travel
 * supplier held in the form's number field. afterCreateNewData fills number and opcode from the
 * caller's custom parameters, and registerListener narrows the F7 pickers. click on btnok branches
 * on opcode: user and org collect the ids of the selected base data, while req, dailyvehicle,
 * mealapply and dailyapply split a comma-separated list of bill numbers. Each item goes either to
 * a supplier-specific path through TripCommonUtil or GtripFieldMappingInvoke, or to the
 * ITripService resolved from the supplier number. The closing success message appears only when
 * the run neither returns early nor throws.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 *
 * 手工同步选择人员选择页面插件
 *
 */
public class TripSyncPushSelPlugin extends AbstractFormPlugin {

    /**
     * Records sync failures: KDBizException cases are logged at info level, and the dailyapply
     * failures at error level with the stack trace.
     */
    private static final Log logger = LogFactory.getLog(TripSyncPushSelPlugin.class);

    /**
     * Key of the confirm button; click does work only for this key and ignores every other
     * control.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok here is what routes its clicks to click below.
        this.addClickListeners(BTN_OK);

        // The users picker clears the ShowUsed and ShowApproved flags on the list it opens; the
        // instanceof check skips pickers opened with another parameter type.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("users");
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowUsed(false);
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setShowApproved(false);
                }
            }
        });

        // The org listener below closes over number as read here, when listeners are registered,
        // not as it is when the picker opens.
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        BasedataEdit orgEdit = (BasedataEdit) this.getControl("orgs");
        String number = dataEntity.getString("number");
        // Forms without an orgs control need no org listener, so registration ends here.
        if (null == orgEdit) {
            return;
        }
        // Only for suppliers whose getValue matches DIDI or ALI is the org picker given an extra
        // parameter.
        if (Supplier.DIDI.getValue().equals(number) || Supplier.ALI.getValue().equals(number)) {
            orgEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                @Override
                public void beforeF7Select(BeforeF7SelectEvent evt) {
                    // budget_center_id falls back to 1 when unset. ALI always gets orgFuncId "10";
                    // DIDI gets it only when the value is 3. For example, DIDI with the value 1
                    // opens the picker with no orgFuncId.
                    int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
                    if (3 == paramValue || Supplier.ALI.getValue().equals(number)) {
                        evt.getFormShowParameter().setCustomParam("orgFuncId", "10");
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Opened without custom parameters, the form keeps the model's default number and opcode.
        if (null == customParams || customParams.isEmpty()) {
            return;
        }
        if (null != customParams.get("number")) {
            model.setValue("number", customParams.get("number"));
        }
        if (null != customParams.get("opcode")) {
            model.setValue("opcode", customParams.get("opcode"));
        }
        // Marks the model unchanged so that the values copied from parameters are not counted as
        // edits.
        model.setDataChanged(Boolean.FALSE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();
        // number is the supplier key for every routing decision below; the branches compare it
        // with Supplier name(), while registerListener compares getValue().
        String number = dataEntity.getString("number");
        if (key.equals(BTN_OK)) {
            // The supplier number is mapped to a service name, and the resolved tripService is the
            // fallback for suppliers with no branch of their own.
            String service = (String) TripCommonUtil.getStandtripname().get(number);
            ITripService tripService = TripServiceFactory.getTripService(service);

            String opcode = dataEntity.getString("opcode");
            // 人员、组织同步
            if (opcode.equals("user") || opcode.equals("org")) {
                List<Long> ids = new ArrayList<Long>();
                // The field name is opcode plus "s", so "user" reads the users multi-select and
                // "org" reads orgs.
                DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection(opcode + "s");
                if (null == dynamicObjects || dynamicObjects.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u540c\u6b65\u6570\u636e\u3002", "TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                }
                // Each row's fbasedataid is the picked base-data object; its primary key is parsed
                // to Long, and selection order is kept.
                ids = dynamicObjects.stream().map(v -> Long.parseLong(v.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList());

                // One params map serves both try blocks; only one of them does work, because
                // opcode is either user or org. Each catch serializes it into the log and the
                // notification.
                Map<String, Object> params = new HashMap<String, Object>(1);
                try {
                    if (opcode.equals("user")) {
                        if (Supplier.TONGCHENG.name().equals(number)) {
                            // Each mapping path passes a filter of id in the selected ids as qall,
                            // with the bos_user entity and that supplier's mapping code.
                            QFilter qall = new QFilter("id", QCP.in, ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.DTG_SYNC_USER.getCode(), params);
                        } else if (Supplier.ALI.name().equals(number)) {
                            QFilter qall = new QFilter("id", QCP.in, ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.ALI_SYNC_USER.getCode(), params);
                        } else if (Supplier.QICHENG.name().equals(number)) {
                            QFilter qall = new QFilter("id", QCP.in, ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.Q_SYNC_USER.getCode(), params);
                        } else if (Supplier.MEIYA.name().equals(number)) {
                            QFilter qall = new QFilter("id", QCP.in, ids);
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_user", null, TripMappingNumber.M_SYNC_USER.getCode(), params);
                        } else if (Supplier.GAODE.name().equals(number)) {
                            QFilter qall = new QFilter("id", QCP.in, ids);
                            params.put("qall", qall);
                            // GAODE also receives istool=true and goes through
                            // GtripFieldMappingInvoke rather than TripCommonUtil.invoke.
                            params.put("istool", Boolean.TRUE);
                            GtripFieldMappingInvoke.syncUser("G_SyncUser_BatchUpsert", params);
                        }
                        else {
                            // The fallback service gets the raw id list under userList, together
                            // with didi="1".
                            params.put("didi", "1");
                            params.put("userList", ids);
                            tripService.synUserToTrip(params);
                        }
                    }
                } catch (KDBizException e) {
                    // Only KDBizException is caught here; other exceptions propagate. The return
                    // skips the org block and the success message.
                    logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u4eba\u5458\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", JSON.toJSONString(params), e.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("\u4eba\u5458\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_2", "fi-er-business", new Object[0]), JSON.toJSONString(params)));
                    return;
                }

                try {
                    if (opcode.equals("org")) {
                        if (Supplier.ALI.name().equals(number)) {
                            // For ALI the structure rows are limited to the selected orgs in view
                            // 10 with isbizunit '1'.
                            QFilter qall = new QFilter("org.id", QCP.in, ids);
                            qall.and(new QFilter("view.id", QCP.equals, 10));
                            qall.and(new QFilter("isbizunit", QCP.equals, '1'));
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_org_structure", null, null, params);
                        } else if (Supplier.QICHENG.name().equals(number)) {
                            QFilter qall = new QFilter("org.id", QCP.in, ids);
                            // QICHENG limits the selected orgs to structure view 1.
                            qall.and(new QFilter("view.id", QCP.equals, 1L));
                            params.put("qall", qall);
                            TripCommonUtil.invoke(number, "bos_org_structure", null, null, params);
                        } else if (Supplier.GAODE.name().equals(number)) {
                            QFilter qall = new QFilter("org.id", QCP.in, ids);
                            params.put("qall", qall);
                            GtripFieldMappingInvoke.syncOrg("G_SyncOrg_New", params);
                        }
                        else {
                            // 补充所选组织的全部上级组织
                            Set<Long> parentIdSet = new HashSet<>();
                            // Each selected id maps to its ancestors in view "01", and the set
                            // merges ancestors shared by several selections. Example: selecting 7
                            // and 9, each with ancestors [3, 1], gives the set {1, 3}, so ids
                            // become [7, 9, 1, 3] and then [1, 3, 7, 9] after sorting.
                            Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("01", ids);
                            for (List<Long> value : allSuperiorOrgs.values()) {
                                parentIdSet.addAll(value);
                            }
                            ids.addAll(new ArrayList<>(parentIdSet));
                            Collections.sort(ids, Long::compareTo);

                            params.put("orgList", ids);
                            tripService.synOrgToTrip(params);
                        }
                    }
                } catch (KDBizException e) {
                    logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u7ec4\u7ec7\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", JSON.toJSONString(params), e.getMessage());
                    view.showTipNotification(String.format(ResManager.loadKDString("\u7ec4\u7ec7\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_3", "fi-er-business", new Object[0]), JSON.toJSONString(params)));
                    return;
                }
            }
            // Bill-based operations read the bill numbers from a text field named opcode plus "s",
            // such as reqs.
            if (opcode.equals("req") || opcode.equals("dailyvehicle") || opcode.equals("mealapply")) {
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u540c\u6b65\u6570\u636e\u3002", "TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                }
                // The split does not trim, so "A1, A2" yields " A2" with a leading space, and that
                // value goes into the filter as is.
                String[] billArr = billnos.split(",");
                // More than 10 numbers are rejected before anything is pushed; 11 entries stop the
                // run at once.
                if (billArr.length > 10) {
                    view.showTipNotification(ResManager.loadKDString("\u4e00\u6b21\u540c\u6b65\u6570\u636e\u4e0d\u5141\u8bb8\u8d85\u8fc710\u6761\u3002", "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                // Bills are pushed one at a time in the given order. A failure or missing bill
                // stops the loop, but the bills before it stay pushed.
                for (String billno : billArr) {
                    QFilter qFilter = new QFilter("billno", QCP.equals, billno);
                    // Because the check at 208 admits only these three opcodes, formid always ends
                    // up set.
                    String formid = "";
                    if (opcode.equals("req")) {
                        formid = "er_tripreqbill";
                    }
                    if (opcode.equals("dailyvehicle")) {
                        formid = "er_dailyvehiclebill";
                    }
                    if (opcode.equals("mealapply")) {
                        formid = "er_mealapplication_bill";
                    }
                    // applier is read for the dailyvehicle push; id and billstatus drive the other
                    // paths.
                    DynamicObject bill = QueryServiceHelper.queryOne(formid, "id,billstatus,applier,org", new QFilter[]{qFilter});
                    if (null == bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("\u6dfb\u52a0\u540c\u6b65\u5355\u636e\u7f16\u53f7\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]), billno));
                        return;
                    }

                    try {
                        // 出差申请单
                        if (opcode.equals("req")) {
                            String billstatus = bill.getString("billstatus");
                            String syncstatus = "1";
                            // The initial "1" is always overwritten: billstatus B or E gives "1",
                            // and any other status gives "2".
                            if ("B".equals(billstatus) || "E".equals(billstatus)) {
                                syncstatus = "1";
                            } else {
                                syncstatus = "2";
                            }
                            if (number.equals(Supplier.XIECHENG.name())) {
                                // For XIECHENG, isReqPushSuccess decides whether a budget push
                                // follows the request push.
                                boolean isReqPushSuccess = Boolean.FALSE;
                                // When a tripReqBillInvoke service plugin exists for the supplier,
                                // the standard service is used, and only the code "200" counts as
                                // success.
                                if (TripCommonUtil.existsTripServicePlugin(number, "tripReqBillInvoke")) {
                                    String code = tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
                                    isReqPushSuccess = "200".equals(code);
                                } else {
                                    // The mapping call receives status "0" when syncstatus is "2"
                                    // and "1" otherwise, and istool marks the call as coming from
                                    // this manual sync.
                                    Map<String, Object> params = new HashMap<String, Object>(2);
                                    params.put("billno", billno);
                                    params.put("istool", Boolean.TRUE);
                                    if ("2".equals(syncstatus)) {
                                        params.put("status", "0");
                                    } else {
                                        params.put("status", syncstatus);
                                    }
                                    // The C_BUDGET mapping is loaded up front so that either
                                    // outcome below can be gated on it.
                                    DynamicObject budgetMapping = BusinessDataServiceHelper.loadSingleFromCache("er_trip_fieldmapping", new QFilter[]{new QFilter("number", QCP.equals, TripMappingNumber.C_BUDGET.getCode())});
                                    Object invokeResult = TripCommonUtil.invoke(number, formid, null, null, params);
                                    // A result that is not a List leaves isReqPushSuccess false,
                                    // so no budget push follows.
                                    if (null != invokeResult && invokeResult instanceof List) {
                                        List<Map<String, Object>> resultList = (List<Map<String, Object>>) invokeResult;
                                        Map<String, Object> result = resultList.get(0);
                                        // A missing success key counts as false and leads to the
                                        // standard-service fallback.
                                        if (null != result && (Boolean) result.getOrDefault("success", Boolean.FALSE)) {
                                            // Success also requires the budget mapping to be
                                            // absent or disabled. For example, with the C_BUDGET
                                            // mapping enabled, a checked result still gives false
                                            // and tripBudgetPush is skipped.
                                            isReqPushSuccess = TripCommonUtil.checkCTripReqResult(result) && (null == budgetMapping || !budgetMapping.getBoolean("enable"));
                                        } else {
                                            // 映射推送未成功时改用标准服务推送
                                            String code = tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
                                            // The fallback's "200" is gated by the same
                                            // budget-mapping rule.
                                            isReqPushSuccess = "200".equals(code) && (null == budgetMapping || !budgetMapping.getBoolean("enable"));
                                        }
                                    }
                                }
                                if (isReqPushSuccess) {
                                    TripCommonUtil.tripBudgetPush(bill.getLong("id"), billno, number, syncstatus);
                                }
                            } else if (Supplier.TONGCHENG.name().equals(number) || Supplier.ALI.name().equals(number) || Supplier.QICHENG.name().equals(number)|| Supplier.GAODE.name().equals(number)) {
                                // These four suppliers share reqPush, with the bill id passed as a
                                // string.
                                TripCommonUtil.reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
                            } else if (Supplier.MEIYA.name().equals(number)) {
                                // For MEIYA, the operation type put into ActionLocalCache before
                                // reqPush depends on whether er_tripsync_datamapping holds a row
                                // for this bill id, and on billstatus.
                                boolean exists = QueryServiceHelper.exists("er_tripsync_datamapping",
                                        new QFilter[]{new QFilter("id", QCP.equals, bill.getLong("id"))});
                                ActionLocalCache localCache = ActionLocalCache.get();
                                if (exists) {
                                    if ("B".equals(billstatus) || "E".equals(billstatus)) {
                                        localCache.put("SyncReq.operationType", "submit");
                                    } else if ("I".equals(billstatus)) {
                                        localCache.put("SyncReq.operationType", "closebill");
                                    } else {
                                        localCache.put("SyncReq.operationType", "unsubmit");
                                    }
                                } else {
                                    if ("B".equals(billstatus) || "E".equals(billstatus)) {
                                        localCache.put("SyncReq.operationType", "submit");
                                    } else {
                                        logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u7f8e\u4e9a\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\uff0c\u5173\u8054\u6570\u636e\u6620\u5c04\u4e2d\u4e0d\u5b58\u5728\u4e14\u5355\u636e\u72b6\u6001\u4e0d\u4e3aBE\uff0c\u65e0\u9700\u63a8\u9001\u3002");
                                        // With no mapping row and a status other than B or E, only
                                        // this bill is skipped; the loop goes on and the success
                                        // message can still appear.
                                        continue;
                                    }
                                }
                                // The bill type goes into the same ActionLocalCache as the
                                // operation type before the push.
                                localCache.put("SyncReq.billType", "er_tripreqbill");
                                TripCommonUtil.reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
                            } else {
                                // Other suppliers use the standard service; its return code is
                                // ignored here.
                                tripService.synReqbillToTrip(bill.getLong("id"), syncstatus);
                            }
                        }
                        // 日常用车
                        if (opcode.equals("dailyvehicle")) {
                            String syncstatus = "1";
                            String billstatus = bill.getString("billstatus");
                            // Same status rule as the request bill: B or E gives "1", any other
                            // status gives "2".
                            if ("B".equals(billstatus) || "E".equals(billstatus)) {
                                syncstatus = "1";
                            } else {
                                syncstatus = "2";
                            }
                            if (Supplier.TONGCHENG.name().equals(number) || Supplier.GAODE.name().equals(number)) {
                                // TONGCHENG and GAODE push through CommonServiceHelper with the
                                // applier id; the others use the standard service.
                                CommonServiceHelper.dailyVehicleBillPush(bill.getLong("applier"), billno, String.valueOf(bill.getLong("id")), number, syncstatus);
                            } else {
                                tripService.synDilyVehicleToTrip(bill.getLong("id"), syncstatus);
                            }
                        }
                        // 用餐申请
                        if (opcode.equals("mealapply")) {
                            // Meal applications always go out with status "1", whatever the bill
                            // status.
                            tripService.synMealApplicationBillToTrip(bill.getLong("id"), "1");
                        }
                    } catch (KDBizException e) {
                        // The billno is logged, and the return abandons the remaining bills and
                        // the success message.
                        logger.info("\u5546\u65c5\u96c6\u6210\uff0c\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u5f02\u5e38 \uff1a{} {}", billno, e.getMessage());
                        view.showTipNotification(String.format(ResManager.loadKDString("\u7533\u8bf7\u5355\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_5", "fi-er-business", new Object[0]), billno));
                        return;
                    }
                }
            }
            if (opcode.equals("dailyapply")) {
                // dailyapply follows the same empty check and 10-number limit as the other bill
                // operations, but it queries er_dailyapplybill.
                String billnos = dataEntity.getString(opcode + "s");
                if (null == billnos || billnos.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("\u8bf7\u6dfb\u52a0\u540c\u6b65\u6570\u636e\u3002", "TripSyncPushSelPlugin_0", "fi-er-business", new Object[0]));
                    return;
                }
                String[] billArr = billnos.split(",");
                if (billArr.length > 10) {
                    view.showTipNotification(ResManager.loadKDString("\u4e00\u6b21\u540c\u6b65\u6570\u636e\u4e0d\u5141\u8bb8\u8d85\u8fc710\u6761\u3002", "TripSyncPushSelPlugin_1", "fi-er-business", new Object[0]));
                    return;
                }
                for (String billno : billArr) {
                    // A fresh params map per bill keeps one bill's billno from leaking into the
                    // next.
                    Map<String, Object> params = new HashMap<>();
                    QFilter qFilter = new QFilter("billno", QCP.equals, billno);
                    DynamicObject bill = QueryServiceHelper.queryOne("er_dailyapplybill", "id,reimbursetype,billno", new QFilter[]{qFilter});
                    if (null == bill) {
                        view.showTipNotification(String.format(ResManager.loadKDString("\u6dfb\u52a0\u540c\u6b65\u5355\u636e\u7f16\u53f7\u201c%s\u201d\u4e0d\u5b58\u5728\u3002", "TripSyncPushSelPlugin_4", "fi-er-business", new Object[0]), billno));
                        return;
                    }
                    String reimbursetype = bill.getString("reimbursetype");
                    params.put("billno", bill.getString("billno"));
                    params.put("istool", Boolean.TRUE);
                    try {
                        // Routing depends on reimbursetype, and the supplier is always
                        // CHAILVYIHAO's getValue, whatever number the form holds. Other reimburse
                        // types push nothing and raise no notification.
                        if ("meetting".equals(reimbursetype) || "meetting_bill".equals(reimbursetype)) {
                            TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_MettingApply", params);

                        } else if ("entertainment".equals(reimbursetype) || "entertainment_bill".equals(reimbursetype)) {
                            TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_EntertainApply", params);
                        }
                    } catch (Exception e) {
                        // Unlike the other blocks, this one catches any Exception and logs it at
                        // error level with the stack trace.
                        logger.error(String.format("\u5546\u65c5\u96c6\u6210\uff0c\u51fa\u5dee\u7533\u8bf7\u5355%s\u540c\u6b65\u5f02\u5e38 \uff1a", billno), e);
                        view.showTipNotification(String.format(ResManager.loadKDString("\u7533\u8bf7\u5355\u201c%s\u201d\u540c\u6b65\u5f02\u5e38\u3002", "TripSyncPushSelPlugin_5", "fi-er-business", new Object[0]), billno));
                        return;
                    }
                }
            }
            // Reached whenever no branch returned early, including an opcode that matches none of
            // the branches, or bills that were skipped or pushed nothing.
            view.showMessage(ResManager.loadKDString("\u64cd\u4f5c\u6210\u529f\uff0c\u8bf7\u6839\u636e\u5546\u65c5\u96c6\u6210\u65e5\u5fd7\u786e\u8ba4\u6700\u7ec8\u7ed3\u679c\u3002", "TripSyncPushSelPlugin_6", "fi-er-business", new Object[0]));
        }
    }
}
