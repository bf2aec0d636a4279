/*
 * Fills the travel-detail rows under the currently focused trip row of an expense form from
 * imported invoice lines. process reads the invoice lines held in the shared invoice context and
 * may drop zero-amount ones. It maps each line to an existing detail row by id, or to a newly
 * created row, and hands each pair to the inherited genExpenseItemEntry. createExpenseItemEntry
 * writes one line's type, currency, amounts, tax and seat grades into its row, plus dates, cities
 * and travelers for bill kind "1", then fills cost fields from the parent trip row and the user's
 * selected item. The dataModel, invoiceContext, isOrgOffset and curSelectedItem fields come from
 * the parent class and are shared by all methods.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.UserServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.lang3.StringUtils;

public class CreateTripItemEntryServiceImpl extends CreateEntryService {

    /**
     * Subentry key of the detail rows. They live inside each row of TRIP_ENTRY, so every access
     * needs both a detail row index and a trip row index.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";// 差旅明细
    private final String TRIP_ENTRY = "tripentry";// 出差行程
    private static final Log log = LogFactory.getLog(CreateTripItemEntryServiceImpl.class);

    /**
     * Takes the tax-deduction switch from the invoice configuration; the other constructor can
     * replace it.
     */
    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Lets a caller force the deduction switch: the delegated constructor first reads it from
     * configuration, then this value overwrites it. When false, createExpenseItemEntry zeroes the
     * tax fields and treats the full total as the tax-free amount.
     */
    public CreateTripItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel,
            boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        // Returns without touching the form when there is no trip row, because every detail row
        // must sit under one.
        int tripEntryCount = dataModel.getEntryRowCount(TRIP_ENTRY);
        if (tripEntryCount < 1) {
            log.info("差旅报销单的行程分录数量为0, 不能导发票");
            return;
        }

        // Only the trip row that has focus receives detail rows; other trip rows are left alone.
        int tripRowIndex = dataModel.getEntryCurrentRowIndex(TRIP_ENTRY);
        log.info("导入发票CreateTripItemEntryServiceImpl 当前行程行：" + tripRowIndex);
        DynamicObject tripEntryDO = dataModel.getEntryEntity(TRIP_ENTRY).get(tripRowIndex);

        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();

        //差旅是否创建0 金额发票
        String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
        // With the setting "0", lines whose absolute total is at most 0.000001 are dropped: a
        // total of 0 or 0.0000005 is removed, while -5 stays. The filter builds a new list but
        // keeps the same line objects, so later edits to them are also seen through the context.
        if (StringUtils.equals(zeroCreate, "0")) {
            // 过滤掉金额为0的发票明细
            expenseEntryBOs = expenseEntryBOs.stream()
                    .filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0)
                    .collect(Collectors.toList());
        }

        // Stops when filtering left nothing. This also guarantees that the get(0) calls in
        // setHeadIsCurrency and setEntryIdInFirst find a line.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }
        setHeadIsCurrency();// 单据头的币别和发票币别不一致时设置iscurrency

        // 把前端勾选的明细id设置到第一条发票明细，用于区分是更新已有明细行还是创建新的明细行
        setEntryIdInFirst(expenseEntryBOs);

        // Indexes the existing detail rows by id, so an invoice line whose entryId matches writes
        // over that row instead of adding one.
        DynamicObjectCollection tripItemEntrys = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
        Map<Long, Integer> rowIndexByEntryId = Maps.newHashMapWithExpectedSize(tripItemEntrys.size());
        for (int i = 0; i < tripItemEntrys.size(); i++) {
            rowIndexByEntryId.put(tripItemEntrys.get(i).getLong("id"), i);// 明细id 明细序号 map
        }

        // Example: detail ids 11 and 12 sit at rows 0 and 1, and the selected item is 12. The
        // first line gets entryId 12 and rewrites row 1, while a second line with an unknown id
        // gets a new row. The map is not updated with new rows, so two lines sharing one unknown
        // id each get their own row.
        for (int i = 0; i < expenseEntryBOs.size(); i++) {
            int curTripItemRowIndex;
            if (rowIndexByEntryId.containsKey(expenseEntryBOs.get(i).getEntryId())) {
                curTripItemRowIndex = rowIndexByEntryId.get(expenseEntryBOs.get(i).getEntryId());
            } else {// 新建的
                curTripItemRowIndex = dataModel.createNewEntryRow(TRIP_ITEM_ENTRY);
            }
            genExpenseItemEntry(invoiceContext, expenseEntryBOs.get(i), curTripItemRowIndex, tripRowIndex);
        }
    }

    /**
     * Replaces the row's multi-select seat grade with the seat base data matching the grades read
     * from the invoice line. getSeatGradle works from the line and the row's expense item and
     * returns the attribute to match through attrRef. With no grades or no attribute the field
     * keeps its current value, while an attribute with no matching seats clears it.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripRowIndex) {
        // 根据发票的座位等级匹配舱位等级
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem", tripItemRowIndex, tripRowIndex);
        RefObject<String> attrRef = new RefObject<>();
        Set<String> seatGrade = getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
        log.info("lxc==============222: {}", SerializationUtils.toJsonString(seatGrade));

        // 如果没拿到舱等，则不赋值
        if (seatGrade.isEmpty() || StringUtils.isEmpty(attrRef.getValue())) {
            return;
        }

        DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
        log.info("lxc==============000: {}", seatGradeArr == null ? null : seatGradeArr.length);
        if (seatGradeArr == null || seatGradeArr.length <= 0) {
            dataModel.setValue("mulseatgrade", null, tripItemRowIndex, tripRowIndex);
            return;
        }
        // Writes through the data entity path (trip row, then detail row, then seat field) rather
        // than setValue. The collection is cleared first so grades from an earlier import don't
        // remain.
        DynamicObjectCollection mulseatgrades = dataModel.getDataEntity(true)
                .getDynamicObjectCollection(TRIP_ENTRY)
                .get(tripRowIndex)
                .getDynamicObjectCollection(TRIP_ITEM_ENTRY)
                .get(tripItemRowIndex)
                .getDynamicObjectCollection("mulseatgrade");
        if (null != mulseatgrades) {
            mulseatgrades.clear();
            for (DynamicObject dynamicObject : seatGradeArr) {
                DynamicObject mulseatgrade = mulseatgrades.addNew();
                // Each multi-select element carries both the base data object and its primary key.
                mulseatgrade.set("fbasedataid", dynamicObject);
                mulseatgrade.set("fbasedataid_id", dynamicObject.getPkValue());
            }
        }

    }


    /**
     * Marks the header as foreign-currency when the first invoice line's currency differs from the
     * header currency, e.g. a line in currency id 2 against header id 1. It only ever sets true
     * and never clears a flag already set. It reads the unfiltered context list, whose first line
     * may be a zero-amount line that process dropped.
     */
    protected void setHeadIsCurrency() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        long entryCurrencyId = expenseEntryBOs.get(0).getEntryCurrencyId();
        long currencyid = ErCommonUtils.getPk(dataModel.getValue("currency"));
        if (entryCurrencyId != currencyid) {
            dataModel.setValue("iscurrency", Boolean.TRUE);
        }
    }

    /**
     * Copies the currency, exchange rate and cost fields of the item the user selected onto the
     * row, and does nothing without a selection. Because createExpenseItemEntry calls it last,
     * these values override the invoice currency and the trip-row defaults on every row that
     * method fills.
     */
    private void copyItem(int tripItemRowIndex, int tripRowIndex) {
        if (curSelectedItem != null) {
            dataModel.setValue("entrycurrency", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("entrycurrency")),
                    tripItemRowIndex, tripRowIndex);
            dataModel.setValue("exchangerate", curSelectedItem.getBigDecimal("exchangerate"), tripItemRowIndex, tripRowIndex);

            // Currency and rate above go through a normal setValue; the cost fields below are set
            // silently between beginInit and endInit.
            dataModel.beginInit();
            dataModel.setValue("travelcostcompany",
                    ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelcostcompany")),
                    tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelcostdept", ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelcostdept")),
                    tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelhappendate", curSelectedItem.getDate("travelhappendate"),
                    tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelexpenseitem",
                    ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelexpenseitem")),
                    tripItemRowIndex, tripRowIndex);
            dataModel.setValue("travelquotactldept",
                    ErCommonUtils.getPk(curSelectedItem.getDynamicObject("travelquotactldept")),
                    tripItemRowIndex, tripRowIndex);
            dataModel.endInit();
        }
    }

    /**
     * Writes one invoice line into detail row tripItemRowIndex of trip row tripIndex. Order
     * matters: currency and offset come before amounts, seat grades and tax, while the trip-row
     * defaults and copyItem come last so they fill or override what remains.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int tripItemRowIndex, int tripIndex) {
        log.info("【发票导入】CreateTripItemEntryServiceImpl 差旅明细信息: " + expenseEntryBO + "， 行程：" + tripIndex + ", 明细：" + tripItemRowIndex);
        DynamicObject tripEntryDO = dataModel.getEntryEntity(TRIP_ENTRY).get(tripIndex);
        // The row id is set to the line's entryId so a later import can find this row again
        // through the id map in process.
        DynamicObject tripItemEntryDO = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY)
                .get(tripItemRowIndex);
        // 明细行id设为发票明细的entryId
        tripItemEntryDO.set("id", expenseEntryBO.getEntryId());
        // 差旅明细费用来源（InvoiceCloud）
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), tripItemRowIndex, tripIndex);
        // 发票类型
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType(), tripItemRowIndex, tripIndex);
        // 费用项目
        dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), tripItemRowIndex, tripIndex);

        // 差旅入口单据头币别字段 币别(原币)赋值 币别赋值这个是每行明细都要赋值
        if (dataModel.getProperty("entrycurrency") != null) {
            // Whether the trip row shows its own currency is a system parameter read per header
            // company. Only when it is on does the trip row take the line's currency.
            boolean isCurrencyShowInTripEntry = SystemParamterUtil.getIsCurrencyShowinTripentry(
                    ErCommonUtils.getPk(dataModel.getValue("company")));
            if (isCurrencyShowInTripEntry) {
                dataModel.setValue("tripcurrency", expenseEntryBO.getEntryCurrencyId(), tripIndex);
            }
            if (dataModel.getProperty("currency") != null) {
                DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
                // The header currency is set silently first, then the invoice currency is set
                // normally, so the row's change handling compares against the header currency. For
                // example, header currency 1 and line currency 2 fires one change to 2, while
                // equal ids fire none.
                dataModel.beginInit();
                dataModel.setValue("entrycurrency", currency, tripItemRowIndex, tripIndex);
                dataModel.endInit();
            }
            dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), tripItemRowIndex,
                    tripIndex);
        }
        // 先静默设置相反值，再正式赋值，使offset一定触发值变更
        dataModel.beginInit();
        dataModel.setValue("offset", !expenseEntryBO.getIsOffset(), tripItemRowIndex, tripIndex);
        dataModel.endInit();
        dataModel.setValue("offset", expenseEntryBO.getIsOffset(), tripItemRowIndex, tripIndex);
        // 图标
        if ((expenseEntryBO.getExpenseItemId() != null) && !expenseEntryBO.getExpenseItemId().equals(0L)) {
            DynamicObject selectExpenseitem = CommonServiceHelper.getObjById(
                    "er_tripexpenseitem", expenseEntryBO.getExpenseItemId());
            if (selectExpenseitem != null) {
                dataModel.setValue("pic", selectExpenseitem.getString("expenseitemicon"), tripItemRowIndex,
                        tripIndex);
            }
        }
        // 差旅入口(报销金额)
        dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), tripItemRowIndex, tripIndex);
        // refreshCurrAmount receives the same line total plus the names of the target, rate and
        // quote-type fields from which to derive entryamount. The applied amount below is filled
        // the same way.
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(), "entryamount", "exchangerate",
                "detailquotetype", tripItemRowIndex, tripIndex);
        // 差旅入口(申请金额)
        dataModel.setValue("orientryappamount", expenseEntryBO.getTotalAmount(), tripItemRowIndex, tripIndex);
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(), "entryappamount", "exchangerate",
                "detailquotetype", tripItemRowIndex, tripIndex);

        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), tripItemRowIndex, tripIndex);
        dataModel.setValue("isvactax", expenseEntryBO.getIsSpecialInvoice(), tripItemRowIndex, tripIndex);
        // 设置税收分类
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), tripItemRowIndex, tripIndex);
        // The code and number strings from the line pass through the InvoiceUtils limit helpers
        // before they are stored.
        dataModel.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(expenseEntryBO.getInvoiceCodeUnion()),
                tripItemRowIndex, tripIndex);
        dataModel.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()),
                tripItemRowIndex, tripIndex);
        dataModel.setValue("comment", expenseEntryBO.getRemark(), tripItemRowIndex, tripIndex);
        if (expenseEntryBO.getSeatGrades() != null) {
            log.info("座位等级： {}", SerializationUtils.toJsonString(expenseEntryBO.getSeatGrades()));
        }
        // Seat grades are matched only on forms that have the mulseatgrade field.
        if (dataModel.getProperty("mulseatgrade") != null) {
            genSeatGrade(expenseEntryBO, tripItemRowIndex, tripIndex);
        }

        // 发票是否抵扣开关
        if (!isOrgOffset) {
            // Without deduction the whole total counts as tax-free: a total of 106 gives taxamount
            // 0 and notaxamount 106. Only some forms have approvetax, hence the property check.
            dataModel.setValue("taxrate", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
            dataModel.setValue("taxamount", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
            dataModel.setValue("notaxamount", expenseEntryBO.getTotalAmount(), tripItemRowIndex, tripIndex);
            if (dataModel.getProperty("approvetax") != null) {
                dataModel.setValue("approvetax", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
            }
            dataModel.setValue("deductibletax", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
            dataModel.setValue("iteminoutamount", BigDecimal.ZERO, tripItemRowIndex, tripIndex);
        } else {
            // The line keeps the rate as a fraction and the form as a percentage, so 0.06 becomes
            // 6.
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate(). multiply(BigDecimal.valueOf(100)),
                    tripItemRowIndex, tripIndex);
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount(), tripItemRowIndex,
                    tripIndex);
            dataModel.setValue("notaxamount", expenseEntryBO.getNotIncludeTaxAmount(), tripItemRowIndex,
                    tripIndex);
            if (dataModel.getProperty("approvetax") != null) {
                dataModel.setValue("approvetax", expenseEntryBO.getTaxAmount(), tripItemRowIndex, tripIndex);
            }
            dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), tripItemRowIndex, tripIndex);
            dataModel.setValue("iteminoutamount", expenseEntryBO.getItemInOutAmount(), tripItemRowIndex, tripIndex);
        }
        // billkind为1时才导入行程信息
        String billKind = (String) dataModel.getValue("billkind");
        // Trip details are imported only when billkind is "1". Dates are set only when the
        // expense-date setting equals the invoice option, and dates and start/end cities fill only
        // empty fields, so values already entered are kept.
        if (StringUtils.equals(billKind, "1")) {
            if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(),
                    StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE)) {
                // 差旅明细起始日期
                if (dataModel.getValue("trip2startdate", tripItemRowIndex, tripIndex) == null) {
                    dataModel.setValue("trip2startdate", expenseEntryBO.getStartDate(), tripItemRowIndex, tripIndex);
                }
                // 差旅明细结束日期
                if (dataModel.getValue("trip2enddate", tripItemRowIndex, tripIndex) == null) {
                    dataModel.setValue("trip2enddate", expenseEntryBO.getEndDate(), tripItemRowIndex, tripIndex);
                }
            }

            // 明细出发城市
            if (dataModel.getValue("trip2from", tripItemRowIndex, tripIndex) == null) {
                List<DynamicObject>
                        startCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getStartCity());
                // A city is set only when its name matches exactly one division; zero or several
                // matches leave the field empty.
                if (startCityDOs.size() == 1) {
                    dataModel.setValue("trip2from", startCityDOs.get(0).getPkValue(), tripItemRowIndex, tripIndex);
                }
            }
            // 明细目的城市
            if (dataModel.getValue("trip2to", tripItemRowIndex, tripIndex) == null) {
                List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getEndCity());
                if (endCityDOs.size() == 1) {
                    dataModel.setValue("trip2to", endCityDOs.get(0).getPkValue(), tripItemRowIndex, tripIndex);
                }
            }
            // 经由城市
            List<DynamicObject> wayToCities = AdminDivisionServiceHelper.getCityByNames(expenseEntryBO.getWayToCities());
            // Via cities replace the field whenever any name resolves; if none is found, the
            // existing value stays.
            if (!wayToCities.isEmpty()) {
                DynamicObjectCollection wayToCityDOs = new DynamicObjectCollection();
                wayToCities.forEach(c -> wayToCityDOs.add(c));
                dataModel.setValue("trip2mulwayto", wayToCityDOs, tripItemRowIndex, tripIndex);
            }
            // 同行人
            QFilter travelerQFilter = TripBillTravelerUtils.getTravelerF7QFilter(
                    (DynamicObject) dataModel.getValue("company"), (DynamicObject) dataModel.getValue("org"));
            List<DynamicObject> userDOs = UserServiceHelper.getUserByNames(expenseEntryBO.getPassengers(),
                    travelerQFilter);
            if (!userDOs.isEmpty()) {
                Long applierId = ErCommonUtils.getPk(dataModel.getValue("applier"));
                // Any traveler other than the applier turns on the header istravelers flag, which
                // is never turned off here. If the applier id is null, every found user counts as
                // another traveler.
                boolean isMultiReimburser = userDOs.stream().anyMatch(userDO -> !userDO.getPkValue().equals(applierId));
                if (isMultiReimburser) {
                    dataModel.setValue("istravelers", true);
                }
                DynamicObjectCollection userDOCollection = new DynamicObjectCollection();
                userDOs.forEach(u -> userDOCollection.add(u));
                dataModel.setValue("trip2travelers", userDOCollection, tripItemRowIndex, tripIndex);
            }
        }
        // 费用承担公司
        DynamicObject tripEntryCostcompany =
                tripEntryDO.getDynamicObject("entrycostcompany");
        // These defaults are written straight onto the row object rather than through setValue,
        // and only where the row has no value. Company, department, date and expense item are
        // taken from the parent trip row.
        if (tripItemEntryDO.getDynamicObject("travelcostcompany") == null) {
            tripItemEntryDO.set("travelcostcompany", tripEntryCostcompany);
        }
        // 费用承担部门
        DynamicObject tripEntryCostdept =
                tripEntryDO.getDynamicObject("entrycostdept");
        if (tripItemEntryDO.getDynamicObject("travelcostdept") == null) {
            tripItemEntryDO.set("travelcostdept", tripEntryCostdept);
        }
        // 费用发生日期
        Date tripEntryHappendate = tripEntryDO.getDate("triphappendate");
        if (tripItemEntryDO.getDate("travelhappendate") == null) {
            tripItemEntryDO.set("travelhappendate", tripEntryHappendate);
        }
        // 费用项目
        DynamicObject tripEntryExpenseitem =
                tripEntryDO.getDynamicObject("tripexpenseitem");
        if (tripItemEntryDO.getDynamicObject("travelexpenseitem") == null) {
            tripItemEntryDO.set("travelexpenseitem", tripEntryExpenseitem);
        }
        // 定额管控部门
        if (tripItemEntryDO.getDynamicObject("travelquotactldept") == null) {
            // The quota control department is derived from the trip row's expense item and cost
            // department, not from the detail row's own values, and is stored by id.
            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(tripEntryExpenseitem, tripEntryCostdept, dataModel);
            tripItemEntryDO.set("travelquotactldept_id", quotaCtrlDeptId);
        }

        // 复制前端选中明细的信息
        copyItem(tripItemRowIndex, tripIndex);
    }

    /**
     * 把前端选中明细的id设置到第一条发票明细上
     *
     * @param expenseEntryExcludeZeroBOs 过滤后的发票明细
     */
    public void setEntryIdInFirst(List<ExpenseEntryBO> expenseEntryExcludeZeroBOs) {
        // Gives the first remaining line the selected item's id so process rewrites that row; the
        // other lines keep their ids. When an item is selected, the list must not be empty, which
        // process ensures.
        if (curSelectedItem != null) {
            expenseEntryExcludeZeroBOs.get(0).setEntryId(ErCommonUtils.getPk(curSelectedItem));
        }
    }
}
