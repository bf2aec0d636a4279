package kd.fi.er.common.constant;

/**
 * 标准配置的取值
 */
public class StdConfigConstant {
    /** 费用日期取发票上的日期 */
    public static final String EXPENSE_DATE_VALUE_INVOICE = "invoice";
}
