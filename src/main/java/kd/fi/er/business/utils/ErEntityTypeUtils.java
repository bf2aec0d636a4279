/*
 * Tests a bill entity number against fixed names; equals runs on the constant, so a null number
 * yields false.
 */
package kd.fi.er.business.utils;

/**
 * 费用单据类型判断
 */
public class ErEntityTypeUtils {

    /**
     * 是否对公报销单
     */
    public static boolean isPublicReimburseBill(String entityNumber) {
        return "er_publicreimbursebill".equals(entityNumber);
    }

    /**
     * 是否费用报销单
     */
    public static boolean isDailyReimburseBill(String entityNumber) {
        return "er_dailyreimbursebill".equals(entityNumber);
    }
}
