/*
 * Exposes the initial order amount that order conversion compares against.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

/**
 * 携程订单转换工具
 */
public class ConvertUtil {

    /**
     * 订单未计价时携带的初始金额：0。金额与之相等（compareTo）的订单不计入汇总
     */
    private static final BigDecimal ORDER_AMOUNT_INIT = BigDecimal.ZERO;

    /**
     * Compare with compareTo, not equals: 0.00 compareTo ZERO gives 0, but equals gives false.
     */
    public static BigDecimal getOrderAmountInit() {
        return ORDER_AMOUNT_INIT;
    }
}
