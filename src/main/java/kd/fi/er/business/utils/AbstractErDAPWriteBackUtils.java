/*
 * After the general-ledger voucher write-back done by the parent class, copies each voucher's
 * booked date onto the expense bills it belongs to when a voucher is created, submitted or
 * renumbered, and clears that date when the voucher is deleted. Only entity numbers in a fixed
 * list are handled. For trip, public and daily reimbursement bills the same date is also pushed to
 * each linked order bill named in the bill's entries and to the matching er_allorderbill records,
 * and removed from them on delete. Subclasses implement two abstract field hooks and may override
 * the status, value and route defaults.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;

/**
 * Abstract base for expense-module voucher write-back; concrete subclasses must supply the create
 * and delete field handlers declared at the end.
 */
public abstract class AbstractErDAPWriteBackUtils extends AbstractDapWriteBackImpl {

    private static Log logger = LogFactory.getLog(AbstractErDAPWriteBackUtils.class);

    /**
     * Bill entity numbers that writeBack acts on. For any other number, the parent write-back
     * still runs, then the method only logs and returns.
     */
    private static final List<String> FORM_IDS = Collections.unmodifiableList(Lists
            .newArrayList("er_tripreqbill", "er_repaymentbill", "er_dailyreimbursebill", "er_dailyloanbill",
                    "er_tripreimbursebill", "er_publicreimbursebill", "er_expensesharebill", "er_prepaybill",
                    "er_withholdingbill", "er_applypaybill", "er_costestimatebill", "er_costestimatebill",
                    "er_tripreimbill_grid","er_checkingpaybill"));

    /**
     * Overridable defaults: this gives the column name, and the next two give its enabled and
     * disabled values.
     */
    protected String getVchStatusField() {
        return "fhasvoucher";
    }

    protected Object getVchEnableStatus() {
        return true;
    }

    protected Object getVchDisableStatus() {
        return false;
    }

    /**
     * Route used for the bill-table SQL below. The order-bill updates use DBRoute.of("er")
     * directly, so overriding this does not move them.
     */
    protected DBRoute getDBRoute() {
        return DBRoute.of("er");
    }

    /**
     * The parent's write-back is called first on every path, including bills outside FORM_IDS.
     */
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        super.writeBack(operation, billEntityNumber, billToVch);
        if (!FORM_IDS.contains(billEntityNumber)) {
            logger.info("AbstractErDAPWriteBackUtils billEntityNumber:{}", JSON.toJSON(billEntityNumber));
            return;
        }
        // The entity metadata supplies the physical table alias that the raw SQL statements are
        // built from.
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        logger.info("AbstractErDAPWriteBackUtils operation:{}", JSON.toJSON(operation));
        //创建 提交  修改单据编号--begin
        if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation
                || VoucherOperation.AdjustBillno == operation) {
            // params holds (bookeddate, billId) rows for the batch update. billmap holds each
            // matched bill's booked date, used later to skip order rows of bills that got none.
            // ids holds the matched bill ids.
            List<Object[]> params = new ArrayList<Object[]>(billToVch.size());
            Map<Long,Date> billmap=new HashMap<Long,Date>(billToVch.size());
            List<Long> ids=new ArrayList<Long>(billToVch.size());
            Set<Long> voucherIds = new HashSet<>(billToVch.size());
            // Gathering every voucher id lets one query fetch all booked dates instead of one
            // query per bill.
            for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                Voucher voucher = entry.getValue();
                Long id = voucher.getId();
                voucherIds.add(id);

            }
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher", "id,bookeddate",
                    new QFilter[] { new QFilter("id", "in", voucherIds) });
            if (null == dynamicObjectCollection) {
                logger.info("gl_voucher 查询不到");
                return;
            }
            // Pairs each bill with its voucher row by voucher id. A bill whose voucher is not
            // returned gets no row and is left unchanged. Example: billToVch {101→V9, 102→V10},
            // query returns only V9 with date D, so params [[D,101]], billmap {101:D}, ids [101].
            for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                Long billId = entry.getKey();
                Voucher voucher = entry.getValue();
                Long id = voucher.getId();

                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    if (id.equals(dynamicObject.getLong("id"))) {
                        Object[] param = new Object[] { dynamicObject.getDate("bookeddate"), billId };
                        params.add(param);
                        billmap.put(billId, dynamicObject.getDate("bookeddate"));
                        ids.add(billId);
                    }
                }
            }
            logger.info("AbstractErDAPWriteBackUtils params:{}", JSON.toJSON(params));
            logger.info("AbstractErDAPWriteBackUtils update",
                    "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?");
            // One batch statement sets Fbookeddate per bill, matched on the primary key fid.
            DB.executeBatch(getDBRoute(),
                    "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?", params);

            //中转单操作反写
            if (("er_tripreimbursebill".equals(billEntityNumber)
                    || "er_tripreimbill_grid".equals(billEntityNumber)
                    || (ErEntityTypeUtils.isPublicReimburseBill(billEntityNumber)
                    || ErEntityTypeUtils.isDailyReimburseBill(billEntityNumber)))
                    && ids.size() > 0) {
                // Propagation only runs for trip (including the grid variant), public and daily
                // reimbursement bills that matched at least one voucher. The query runs after the
                // update above, so the bookeddate it reads is the one just written.
                QFilter qFilter = new QFilter("id", "in", ids);
                String entityName = "er_tripreimbursebill";
                DynamicObjectCollection dynamicObjects = null;
                // Trip bills are always read through er_tripreimbursebill using the nested
                // tripentry.entryentity paths. Other bills are read under their own entity using
                // the orderentry paths. entityName records which paths to read in the loops below.
                if ("er_tripreimbursebill".equals(billEntityNumber)
                        || "er_tripreimbill_grid".equals(billEntityNumber)) {
                    dynamicObjects = QueryServiceHelper.query(entityName,
                            "id,bookeddate,tripentry.entryentity.ordernum,tripentry.entryentity.orderformid",
                            new QFilter[] { qFilter });
                } else {
                    entityName = billEntityNumber;
                    dynamicObjects = QueryServiceHelper.query(entityName,
                            "id,bookeddate,orderentry.ordernumber,orderentry.orderformid",
                            new QFilter[] { qFilter });
                }
                if (null == dynamicObjects || dynamicObjects.size() == 0) {
                    return;
                }
                // Order numbers accepted below, later used to load the er_allorderbill records.
                Set<String> ordernums = new HashSet<String>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {

                    String ordernum = null;
                    String formid = null;
                    if ("er_tripreimbursebill".equals(entityName)) {
                        ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                        formid = dynamicObject.getString("tripentry.entryentity.orderformid");
                    } else {
                        ordernum = dynamicObject.getString("orderentry.ordernumber");
                        formid = dynamicObject.getString("orderentry.orderformid");
                    }
                    Long id = dynamicObject.getLong("id");
                    // A row is skipped when its order number is blank, its form id lists several
                    // forms separated by commas, or its bill has no entry in billmap. Skipped
                    // numbers are not added to ordernums.
                    if (null == ordernum || ordernum.trim().length() == 0 || formid.indexOf(",") != -1
                            || null == billmap.get(id)) {// 不支持多单据的订单
                        continue;
                    }
                    ordernums.add(ordernum);
                    // formid names the order bill's entity, and its alias names the table. Each
                    // accepted row runs its own one-row update keyed by fordernum. Reassigning
                    // params is harmless because the bill update has already executed.
                    MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
                    Object[] orderparam = new Object[] { dynamicObject.getDate("bookeddate"), ordernum };
                    params = new ArrayList<Object[]>(1);
                    params.add(orderparam);
                    DB.executeBatch(DBRoute.of("er"), "update " + ordermt.getAlias()
                            + " set Fbookeddate = ?  where fordernum = ?", params);
                }
                // Loads the aggregate order records for the accepted numbers. Each record takes
                // the bookeddate of every bill row with the same order number, so when several
                // rows share a number, the last one in iteration order wins.
                DynamicObject[] allorders = ErOrm.load("er_allorderbill",
                        new QFilter[] { new QFilter("ordernum", "in", ordernums) });
                if (null == allorders || allorders.length == 0) {
                    return;
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String ordernum = null;
                    if ("er_tripreimbursebill".equals(entityName)) {
                        ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                    } else {
                        ordernum = dynamicObject.getString("orderentry.ordernumber");
                    }
                    for (DynamicObject allorder : allorders) {
                        if (null != ordernum && ordernum.equals(allorder.getString("ordernum"))) {
                            allorder.set("bookeddate", dynamicObject.getDate("bookeddate"));
                        }
                    }
                }
                // Persists the changed er_allorderbill records through the ORM rather than raw
                // SQL.
                SaveServiceHelper.save(allorders);
            }
        }
        //创建 提交  修改单据编号--end
        else if (VoucherOperation.Delete == operation) {//凭证删除，中转单回退

            // On voucher deletion, one statement clears Fbookeddate for every bill key in
            // billToVch. The keys are joined into an IN list, so keys 101 and 102 give "where fid
            // in (101,102)".
            logger.info("AbstractErDAPWriteBackUtils update",
                    "update " + mt.getAlias() + " set Fbookeddate = null  where fid in ("
                            + StringUtils.join(billToVch.keySet().toArray(), ',') + ")");

            DB.execute(getDBRoute(), "update " + mt.getAlias()
                    + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',')
                    + ")", new Object[0]);

            //中转单操作反写
            List<Long> ids = new ArrayList<Long>(billToVch.keySet());
            // Mirrors the create path for the same bill kinds, but clears dates instead of setting
            // them. Every keyed bill is included, because none depends on a voucher lookup.
            if (("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber) || (ErEntityTypeUtils.isPublicReimburseBill(billEntityNumber)
                    || ErEntityTypeUtils.isDailyReimburseBill(billEntityNumber)))
                    && ids.size() > 0) {
                QFilter qFilter = new QFilter("id", "in", ids);
                String entityName = "er_tripreimbursebill";
                DynamicObjectCollection dynamicObjects = null;
                if ("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber)) {
                    dynamicObjects = QueryServiceHelper.query(entityName,
                            "id,bookeddate,tripentry.entryentity.ordernum,tripentry.entryentity.orderformid",
                            new QFilter[] { qFilter });
                } else {
                    entityName = billEntityNumber;
                    dynamicObjects = QueryServiceHelper.query(entityName,
                            "id,bookeddate,orderentry.ordernumber,orderentry.orderformid",
                            new QFilter[] { qFilter });
                }
                // No order-bearing rows for these bills means there is nothing to clear further.
                if (null == dynamicObjects || dynamicObjects.size() == 0) {
                    return;
                }
                Set<String> ordernums = new HashSet<String>(dynamicObjects.size());
                for (DynamicObject dynamicObject : dynamicObjects) {

                    String ordernum = null;
                    String formid = null;
                    if ("er_tripreimbursebill".equals(entityName)) {
                        ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                        formid = dynamicObject.getString("tripentry.entryentity.orderformid");
                    } else {
                        ordernum = dynamicObject.getString("orderentry.ordernumber");
                        formid = dynamicObject.getString("orderentry.orderformid");
                    }
                    // Unlike the create path, only the form id is checked: null, blank or
                    // comma-separated values are skipped. There is no booked-date check, since
                    // every keyed bill was just cleared.
                    if (null == formid || formid.trim().isEmpty() || formid.indexOf(",") != -1) {// 不支持多单据的订单
                        continue;
                    }
                    ordernums.add(ordernum);
                    // Each accepted row clears the order bill's date by order number through its
                    // own one-row batch.
                    MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);
                    Object[] orderparam = new Object[] { ordernum };
                    List<Object[]> params = new ArrayList<Object[]>(billToVch.size());
                    params.add(orderparam);
                    DB.executeBatch(DBRoute.of("er"), "update " + ordermt.getAlias()
                            + " set Fbookeddate = null  where fordernum = ?", params);
                }
                // The aggregate order records are cleared the same way they were set: matched by
                // order number, bookeddate set to null, then saved.
                DynamicObject[] allorders = ErOrm.load("er_allorderbill",
                        new QFilter[] { new QFilter("ordernum", "in", ordernums) });
                if (null == allorders || allorders.length == 0) {
                    return;
                }
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String ordernum = null;
                    if ("er_tripreimbursebill".equals(entityName)) {
                        ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                    } else {
                        ordernum = dynamicObject.getString("orderentry.ordernumber");
                    }
                    for (DynamicObject allorder : allorders) {
                        if (null != ordernum && ordernum.equals(allorder.getString("ordernum"))) {
                            allorder.set("bookeddate", null);
                        }
                    }
                }
                // Saves the cleared records. An empty load result returns earlier, so nothing is
                // saved in that case.
                SaveServiceHelper.save(allorders);
            }

        }

    }


    /** for delete operation, handle field info related */
    protected abstract void handleDeleteField(Map<String, Object> fieldValues, DynamicObject bill, long billId);

    /** for create operation, handle field info related */
    protected abstract void handleCreateField(Map<String, Object> fieldValues, DynamicObject bill, long billId);
}
