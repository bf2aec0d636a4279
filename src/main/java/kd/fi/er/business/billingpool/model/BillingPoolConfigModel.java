/*
 * Serializable holder for pool settings of an account organization, with no fields of its own.
 */
package kd.fi.er.business.billingpool.model;

import java.io.Serializable;

/**
 * 报销池参数配置（核算组织维度）；回写服务只传递它，不读取其中的参数
 */
public class BillingPoolConfigModel implements Serializable {

	private static final long serialVersionUID = 1L;
}
