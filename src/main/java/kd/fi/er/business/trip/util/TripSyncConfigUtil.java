/*
 * Reads integer settings and falls back to a default.
 */
package kd.fi.er.business.trip.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.util.ConfigurationUtil;

/**
 * 商旅集成参数
 */
public class TripSyncConfigUtil {

    /**
     * 整数参数，未配置时取默认值
     */
    public static int getIntValue(String key, int defaultValue) {
        String value = ConfigurationUtil.getString(key);
        // Surrounding spaces are trimmed, so " 30 " gives 30. A value that is not a number throws
        // NumberFormatException instead of falling back to the default.
        return StringUtils.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
    }
}
