/*
 * Immutable bundle handed to the entry-creation services for one invoice import: the imported
 * expense entries, the invoice configuration and the selected row. The fields are final, but the
 * list is kept as given, so later changes made by the caller stay visible.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * 一次发票导入的上下文：导入的发票明细、发票配置和前端选中的明细行
 */
public class InvoiceContext {

    private final List<ExpenseEntryBO> expenseEntryBOs;
    private final InvoiceConfig invoiceConfig;
    /**
     * Can be null when no row is selected; CreateEntryService copies it into its own field.
     */
    private final DynamicObject curSelectedItem;

    public InvoiceContext(List<ExpenseEntryBO> expenseEntryBOs, InvoiceConfig invoiceConfig,
            DynamicObject curSelectedItem) {
        this.expenseEntryBOs = expenseEntryBOs;
        this.invoiceConfig = invoiceConfig;
        this.curSelectedItem = curSelectedItem;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return expenseEntryBOs;
    }

    public InvoiceConfig getInvoiceConfig() {
        return invoiceConfig;
    }

    public DynamicObject getCurSelectedItem() {
        return curSelectedItem;
    }
}
