/*
 * Shortens comma-joined invoice codes and numbers to the field length.
 */
package kd.fi.er.business.utils;

/**
 * 发票工具
 */
public class InvoiceUtils {

    /** 发票代码、号码字段的长度 */
    private static final int MAX_LENGTH = 255;

    public static String getLimitedInvoiceCode(String invoiceCodeUnion) {
        return limit(invoiceCodeUnion);
    }

    public static String getLimitedInvoiceNo(String invoiceNoUnion) {
        return limit(invoiceNoUnion);
    }

    /**
     * 以逗号连接的多张发票超出字段长度时，只留下放得下的完整的那几张
     */
    private static String limit(String union) {
        if (union == null || union.length() <= MAX_LENGTH) {
            return union;
        }
        // Example: for 300 chars whose last comma at or before index 255 sits at 250, the first
        // 250 chars are kept and that comma is dropped; with no such comma the text is cut hard at
        // 255.
        int cut = union.lastIndexOf(',', MAX_LENGTH);
        return union.substring(0, cut > 0 ? cut : MAX_LENGTH);
    }
}
