// Stand-in for the voucher engine's operation passed to a write-back.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
	Create, Submit, AdjustBillno, Delete
}
