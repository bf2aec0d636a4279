/*
 * Immutable holder of the two invoice settings that an import reads: whether invoices are
 * deducted, and how the expense date is chosen.
 */
package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票配置
 */
public class InvoiceConfig {

    /** 发票是否抵扣 */
    private final boolean orgOffset;
    /** 费用日期取值（StdConfigConstant.EXPENSE_DATE_VALUE_*） */
    private final String expenseDateValue;

    public InvoiceConfig(boolean orgOffset, String expenseDateValue) {
        this.orgOffset = orgOffset;
        this.expenseDateValue = expenseDateValue;
    }

    public boolean isOrgOffset() {
        return orgOffset;
    }

    public String getExpenseDateValue() {
        return expenseDateValue;
    }
}
