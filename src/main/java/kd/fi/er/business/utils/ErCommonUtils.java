package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用公共工具
 */
public class ErCommonUtils {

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
		return Long.valueOf(obj.toString().trim());
	}

	/**
	 * LocalDate 转 Date（当天零点）
	 */
	public static Date getDateFromLocalDate(LocalDate localDate) {
		return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
