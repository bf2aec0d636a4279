/*
 * Writes a home-currency amount into a form row from an original amount, the row's exchange rate
 * and its quote type.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 金额工具
 */
public class AmountUtils {

    /**
     * 由原币金额按行上的汇率算出本位币金额写到 amountField：换算方式为 "1"（间接汇率）时
     * 原币 / 汇率，否则原币 × 汇率；行上还没有汇率时按 1 算，保留两位小数
     */
    public static void refreshCurrAmount(IDataModel model, BigDecimal oriAmount, String amountField, String rateField,
            String quoteTypeField, int rowIndex, int parentRowIndex) {
        Object rateValue = model.getValue(rateField, rowIndex, parentRowIndex);
        BigDecimal rate = rateValue == null ? BigDecimal.ONE : new BigDecimal(rateValue.toString());
        // A zero rate also falls back to 1, which keeps the division from throwing.
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        BigDecimal amount = null;
        if (oriAmount != null) {
            // Example: original 100 at rate 7 gives 14.29 when the quote type reads "1" and 700.00
            // otherwise; an unset quote type reads "null" and so multiplies; a null original
            // writes null.
            amount = "1".equals(String.valueOf(model.getValue(quoteTypeField, rowIndex, parentRowIndex)))
                    ? oriAmount.divide(rate, 2, RoundingMode.HALF_UP)
                    : oriAmount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        model.setValue(amountField, amount, rowIndex, parentRowIndex);
    }
}
