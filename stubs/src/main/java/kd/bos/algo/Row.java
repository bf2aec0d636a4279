// Stand-in for the batch engine's result row: column values read by name, converted as asked.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import standin.Values;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String field) {
		return values.get(field);
	}

	public String getString(String field) {
		return Values.toStr(get(field));
	}

	public Integer getInteger(String field) {
		Long v = Values.toLong(get(field));
		return v == null ? null : v.intValue();
	}

	public Double getDouble(String field) {
		BigDecimal v = Values.toDecimal(get(field));
		return v == null ? null : v.doubleValue();
	}

	public BigDecimal getBigDecimal(String field) {
		return Values.toDecimal(get(field));
	}

	public Date getDate(String field) {
		return Values.toDate(get(field));
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
