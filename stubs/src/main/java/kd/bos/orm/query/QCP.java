// Stand-in for the platform's filter comparison operators.
package kd.bos.orm.query;

public final class QCP {
	public static final String equals = "=";
	public static final String in = "in";

	private QCP() {
	}
}
