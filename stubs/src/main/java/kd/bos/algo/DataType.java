// Stand-in for the batch engine's column types: each converts a stored value to its kind.
package kd.bos.algo;

import standin.Values;

public final class DataType {
	public static final DataType StringType = new DataType("String");
	public static final DataType DateType = new DataType("Date");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType LongType = new DataType("Long");
	/** A column whose values keep the type they are stored with. */
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	public Object convert(Object v) {
		if (this == StringType) {
			return Values.toStr(v);
		}
		if (this == DateType) {
			return Values.toDate(v);
		}
		if (this == BigDecimalType) {
			return Values.toDecimal(v);
		}
		return this == LongType ? Values.toLong(v) : v;
	}

	@Override
	public String toString() {
		return name;
	}
}
