/*
 * Maps each source of an expense item to the string value stored in the itemfrom field.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细的来源（itemfrom 下拉值）
 */
public enum ItemFrom {
    /** 发票云导入 */
    InvoiceCloud("1");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
