/*
 * Normalizes city names so they can be compared.
 */
package kd.fi.er.business.trip.util;

/**
 * 差旅城市名称工具
 */
public class TripCityUtil {

    /**
     * 规范城市名，使订单城市名与经纬度表城市名可比：去掉首尾空白、括号内的说明（如机场、车站）和末尾的“市”。
     * 如 " 上海市(虹桥) " 得 "上海"；null 得 ""
     */
    public static String judgeCityName(String cityName) {
        if (cityName == null) {
            return "";
        }
        String name = cityName.trim();
        // The full-width parenthesis is used only when there is no ASCII one; for example "广州（白云）"
        // is cut at index 2, giving "广州".
        int bracket = name.indexOf('(') >= 0 ? name.indexOf('(') : name.indexOf('（');
        if (bracket > 0) {
            name = name.substring(0, bracket).trim();
        }
        // The length check keeps a name that is only "市" as it is.
        if (name.length() > 1 && name.endsWith("市")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }
}
