// Stand-in host machinery: value conversion, dotted paths and comparisons over the in-memory store.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Values {
	private Values() {
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			return toStr(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Date) {
			return formatDate((Date) v);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public static Long toLong(Object v) {
		BigDecimal d = toDecimal(v);
		return d == null ? null : d.longValue();
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof DynamicObject) {
			return toDecimal(((DynamicObject) v).getPkValue());
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			Date d = toDate(s);
			if (d != null) {
				return BigDecimal.valueOf(d.getTime());
			}
			throw e;
		}
	}

	public static boolean toBool(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof LocalDateTime) {
			return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		try {
			if (s.length() > 10) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.replace('T', ' '));
			}
			if (s.length() >= 8) {
				return new SimpleDateFormat("yyyy-MM-dd").parse(s);
			}
		} catch (ParseException e) {
			return null;
		}
		return null;
	}

	public static String formatDate(Date d) {
		String t = new SimpleDateFormat("HH:mm:ss").format(d);
		return new SimpleDateFormat("00:00:00".equals(t) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
	}

	private static boolean isDateLike(Object v) {
		return v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime;
	}

	/** Compares two values as the store does: dates as instants, numbers as numbers, else as text. */
	public static int compare(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (isDateLike(a) || isDateLike(b)) {
			Date da = toDate(a);
			Date db = toDate(b);
			if (da != null && db != null) {
				return da.compareTo(db);
			}
		}
		if (isNumeric(a) && isNumeric(b)) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(toBool(a), toBool(b));
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean isNumeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v instanceof String) {
			try {
				new BigDecimal(((String) v).trim());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/** The value at a dotted path; through an entry, the first row's value. */
	public static Object path(DynamicObject obj, String path) {
		List<Object> all = all(obj, path, Collections.emptyMap());
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Every value a dotted path reaches, fanning out through entries; an entry path bound in
	 * {@code bound} (for example "tripentry" to one of its rows) stays on that row.
	 */
	public static List<Object> all(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
		List<Object> current = new ArrayList<>();
		current.add(obj);
		String[] parts = path.split("\\.");
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (prefix.length() > 0) {
				prefix.append('.');
			}
			prefix.append(part);
			List<Object> next = new ArrayList<>();
			for (Object o : current) {
				if (!(o instanceof DynamicObject)) {
					// a bare basedata id: its "id" is itself
					if (o != null && "id".equals(part)) {
						next.add(o);
					}
					continue;
				}
				DynamicObject d = (DynamicObject) o;
				Object v = d.values().get(part);
				if (v instanceof DynamicObjectCollection) {
					DynamicObject b = bound.get(prefix.toString());
					if (b != null) {
						next.add(b);
					} else if (i < parts.length - 1) {
						next.addAll((Collection<?>) v);
					} else {
						next.add(v);
					}
				} else if (v == null && i == parts.length - 1 && !d.values().containsKey(part)) {
					next.add(null);
				} else {
					next.add(v);
				}
			}
			current = next;
		}
		return current;
	}
}
