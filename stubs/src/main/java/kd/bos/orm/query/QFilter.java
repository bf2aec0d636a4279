// Stand-in for the platform's query filter: property, operator, value; and/or change this filter.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	/** Joined filters, each with "and" or "or", applied left to right. */
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nests.add(new Object[] {"and", other});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nests.add(new Object[] {"or", other});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	/** Every property this filter and its joined filters name. */
	public List<String> properties() {
		List<String> list = new ArrayList<>();
		list.add(property);
		for (Object[] n : nests) {
			list.addAll(((QFilter) n[1]).properties());
		}
		return list;
	}

	public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
		boolean result = testSelf(row, bound);
		for (Object[] n : nests) {
			boolean other = ((QFilter) n[1]).test(row, bound);
			result = "and".equals(n[0]) ? result && other : result || other;
		}
		return result;
	}

	public boolean test(DynamicObject row) {
		return test(row, Collections.emptyMap());
	}

	private boolean testSelf(DynamicObject row, Map<String, DynamicObject> bound) {
		List<Object> found = Values.all(row, property, bound);
		if (found.isEmpty()) {
			found = Collections.singletonList(null);
		}
		for (Object v : found) {
			if (matches(v)) {
				return true;
			}
		}
		return false;
	}

	private boolean matches(Object v) {
		switch (cp) {
			case "=":
				return Values.compare(v, value) == 0;
			case ">":
				return v != null && Values.compare(v, value) > 0;
			case ">=":
				return v != null && Values.compare(v, value) >= 0;
			case "<":
				return v != null && Values.compare(v, value) < 0;
			case "<=":
				return v != null && Values.compare(v, value) <= 0;
			case "in":
				for (Object x : values()) {
					if (Values.compare(v, x) == 0) {
						return true;
					}
				}
				return false;
			case "like":
				String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				return v != null && Values.toStr(v).matches(regex);
			default:
				// Only the operators in this switch work in this stub and any other throws,
				// whereas the platform's QFilter also accepts others, such as not equal and not
				// in.
				throw new IllegalArgumentException("operator " + cp);
		}
	}

	private Collection<?> values() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Collections.singletonList(value);
	}

	@Override
	public String toString() {
		return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " joined");
	}
}
