// Stand-in for the voucher engine's voucher handed to a write-back: its id (a gl_voucher row).
package kd.bos.ext.fi.ai;

public class Voucher {
	private final Long id;

	public Voucher(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
