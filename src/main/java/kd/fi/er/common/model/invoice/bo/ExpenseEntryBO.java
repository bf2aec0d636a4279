/*
 * Carries one imported invoice line into expense-detail creation: total and tax split, currency,
 * expense item, offset and special-invoice flags, seat grades, route dates and cities, and
 * passengers. Only entryId can be changed after creation, and toString prints just the identifying
 * fields and the total.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 导入的一条发票明细
 */
public class ExpenseEntryBO {

    /** 对应的费用明细行 id，为空时新建明细行 */
    private Long entryId;
    private Long entryCurrencyId;
    /**
     * In the import tests taxAmount plus notIncludeTaxAmount equals this total, for example 101.56
     * + 1178.44 = 1280.
     */
    private BigDecimal totalAmount;
    private String invoiceType;
    private Long expenseItemId;
    /** 是否抵扣 */
    private Boolean isOffset;
    /** 机场建设费 */
    private BigDecimal airportConstructionFee;
    /** 是否专票 */
    private Boolean isSpecialInvoice;
    private Long taxClassCodeId;
    /** 发票代码、号码，多张发票时以逗号连接 */
    private String invoiceCodeUnion;
    private String invoiceNoUnion;
    private String remark;
    /**
     * Seat grade names, not ids; the import tests pass names such as 经济舱 and expect them matched
     * to er_seatgrade rows of the item's seat attribute.
     */
    private List<String> seatGrades;
    /** 税率，小数（0.06） */
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private BigDecimal notIncludeTaxAmount;
    /** 可抵扣税额 */
    private BigDecimal offsetAmount;
    /** 进项转出额 */
    private BigDecimal itemInOutAmount;
    /**
     * In the import tests endDate 2024-05-06 ends up in trip2enddate when the expense-date setting
     * is invoice and the field was empty.
     */
    private Date startDate;
    private Date endDate;
    private String startCity;
    private String endCity;
    private List<String> wayToCities;
    /** 乘车人、乘机人姓名 */
    private List<String> passengers;

    public Long getEntryId() {
        return entryId;
    }

    /**
     * The only setter in the class, so a caller can point the line at an existing detail row after
     * the object is built.
     */
    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getEntryCurrencyId() {
        return entryCurrencyId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    /**
     * Boxed Boolean, so null is possible besides true and false, and unboxing a null value throws
     * NullPointerException; the same holds for getIsSpecialInvoice.
     */
    public Boolean getIsOffset() {
        return isOffset;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public Boolean getIsSpecialInvoice() {
        return isSpecialInvoice;
    }

    public Long getTaxClassCodeId() {
        return taxClassCodeId;
    }

    public String getInvoiceCodeUnion() {
        return invoiceCodeUnion;
    }

    public String getInvoiceNoUnion() {
        return invoiceNoUnion;
    }

    public String getRemark() {
        return remark;
    }

    public List<String> getSeatGrades() {
        return seatGrades;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getNotIncludeTaxAmount() {
        return notIncludeTaxAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public BigDecimal getItemInOutAmount() {
        return itemInOutAmount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getStartCity() {
        return startCity;
    }

    public String getEndCity() {
        return endCity;
    }

    public List<String> getWayToCities() {
        return wayToCities;
    }

    public List<String> getPassengers() {
        return passengers;
    }

    @Override
    public String toString() {
        // Tax figures, dates, cities, seat grades and passengers are left out of this text.
        return "ExpenseEntryBO{entryId=" + entryId + ", invoiceType=" + invoiceType + ", invoiceNo=" + invoiceNoUnion
                + ", totalAmount=" + totalAmount + ", currency=" + entryCurrencyId + ", expenseItem=" + expenseItemId + "}";
    }
}
