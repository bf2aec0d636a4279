/*
 * Base for services that turn imported invoice entries into expense item rows on an open bill. The
 * constructor keeps the context and its selected row. Subclasses implement process to choose the
 * item row and parent row for each entry, then call genExpenseItemEntry, which passes the entry on
 * to their createExpenseItemEntry. This constructor does not set dataModel or isOrgOffset.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 发票导入生成费用明细的服务基类：子类在 process 中定好每条发票明细写到哪一行，
 * 由 genExpenseItemEntry 交给子类的 createExpenseItemEntry 写入
 */
public abstract class CreateEntryService {

    protected InvoiceContext invoiceContext;
    /** 打开的单据的数据模型 */
    protected IDataModel dataModel;
    /** 发票是否抵扣 */
    protected boolean isOrgOffset;
    /** 前端选中的明细行，没有选中时为空 */
    protected DynamicObject curSelectedItem;

    protected CreateEntryService(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
        this.curSelectedItem = invoiceContext.getCurSelectedItem();
    }

    public abstract void process();

    /**
     * 把一条发票明细写到明细行 itemRowIndex（父行 parentRowIndex 之下）
     */
    protected abstract void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int itemRowIndex, int parentRowIndex);

    /**
     * 生成一行费用明细
     */
    protected void genExpenseItemEntry(InvoiceContext invoiceContext, ExpenseEntryBO expenseEntryBO, int itemRowIndex,
            int parentRowIndex) {
        createExpenseItemEntry(expenseEntryBO, itemRowIndex, parentRowIndex);
    }

    /**
     * 发票上的座位等级名称；attrRef 带回费用项目的舱位属性（seatattribute，如 plane、train），
     * 没有费用项目时不填
     */
    protected Set<String> getSeatGradle(ExpenseEntryBO expenseEntryBO, DynamicObject expenseItem,
            RefObject<String> attrRef) {
        // LinkedHashSet keeps the entry's order and drops duplicates, so grades A, B, A come back
        // as A, B; null grades give an empty set.
        Set<String> seatGrades = new LinkedHashSet<>();
        if (expenseEntryBO.getSeatGrades() != null) {
            seatGrades.addAll(expenseEntryBO.getSeatGrades());
        }
        if (expenseItem != null) {
            // attrRef is written only when an expense item is given; otherwise it keeps whatever
            // value the caller put in it.
            attrRef.setValue(expenseItem.getString("seatattribute"));
        }
        return seatGrades;
    }
}
