/*
 * Looks up the pool settings of an account organization. It returns a new empty list for any
 * organization, null included.
 */
package kd.fi.er.business.billingpool.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;

/**
 * 报销池参数配置工具
 */
public class BillingPoolConfigUtils {

	/**
	 * 查询核算组织的报销池参数配置。本应用不维护参数配置，返回空列表，回写不受配置影响
	 */
	public static List<BillingPoolConfigModel> queryPoolConfigs(Long accountOrg) {
		return new ArrayList<>();
	}
}
