/*
 * Contract for one pool write-back check, run through doValidate.
 */
package kd.fi.er.business.billingpool.validate;

/**
 * 报销池回写校验，不通过时抛出 KDBizException
 */
public interface IBillingValidate {

    void doValidate();
}
