/*
 * Shared helpers for base-data primary keys, a process-wide key-value cache and LocalDate
 * conversion.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用公共工具
 */
public class ErCommonUtils {

    /**
     * A ConcurrentHashMap cannot hold null values, which is why putting null removes the key
     * instead.
     */
    private static final Map<String, Object> APP_CACHE = new ConcurrentHashMap<>();

    /**
     * 取基础资料的主键：DynamicObject 取其主键，数值或数字串本身即主键，null 返回 null
     */
    public static Long getPk(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Any other value is parsed from its trimmed text, so " 42 " gives 42 while a non-numeric
        // string throws NumberFormatException.
        return Long.valueOf(obj.toString().trim());
    }

    /**
     * 应用缓存（本应用进程内，不过期）中的值，没有时为 null
     */
    public static <T> T getKeyValueFromAppCache(String key, Class<T> type) {
        // type.cast throws ClassCastException when the stored value has another type; a missing
        // key passes null through.
        return type.cast(APP_CACHE.get(key));
    }

    /**
     * 放入应用缓存，null 值移除该键
     */
    public static void putKeyValueToAppCache(String key, Object value) {
        if (value == null) {
            APP_CACHE.remove(key);
        } else {
            APP_CACHE.put(key, value);
        }
    }

    /**
     * LocalDate 转 Date（当天零点）
     */
    public static Date getDateFromLocalDate(LocalDate localDate) {
        // Midnight is taken in the JVM's default time zone.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
