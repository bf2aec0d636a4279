// Stand-in host machinery: plain-row queries over the store (select lists, aliases, max/min, entries).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Query {
	private static final Pattern AGG = Pattern.compile("(?i)(max|min)\\((.+)\\)");

	private Query() {
	}

	/** One selected item: the path (or aggregate over a path) and the name it is given. */
	public static final class Item {
		public final String path;
		public final String name;
		public final String agg;

		Item(String text) {
			String[] t = text.trim().split("\\s+");
			String expr = t[0];
			String alias = t.length >= 3 && "as".equalsIgnoreCase(t[t.length - 2]) ? t[t.length - 1]
					: t.length == 2 ? t[1] : expr;
			Matcher m = AGG.matcher(expr);
			if (m.matches()) {
				agg = m.group(1).toLowerCase();
				path = m.group(2).trim();
			} else {
				agg = null;
				path = expr;
			}
			name = alias;
		}
	}

	public static List<Item> items(String select) {
		List<Item> items = new ArrayList<>();
		for (String s : select.split(",")) {
			if (!s.trim().isEmpty()) {
				items.add(new Item(s));
			}
		}
		return items;
	}

	/** The store's rows of an entity that pass every filter (any entry row may match). */
	public static List<DynamicObject> match(String entity, QFilter[] filters) {
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject row : new ArrayList<>(Store.rows(entity))) {
			if (passes(row, filters, Collections.emptyMap())) {
				result.add(row);
			}
		}
		return result;
	}

	private static boolean passes(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(row, bound)) {
					return false;
				}
			}
		}
		return true;
	}

	public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
		List<Item> items = items(select);
		List<String> paths = new ArrayList<>();
		items.forEach(i -> paths.add(i.path));
		if (filters != null) {
			Arrays.stream(filters).filter(f -> f != null).forEach(f -> paths.addAll(f.properties()));
		}
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject root : new ArrayList<>(Store.rows(entity))) {
			for (Map<String, DynamicObject> bound : expand(root, paths)) {
				if (passes(root, filters, bound)) {
					DynamicObject out = new DynamicObject(entity);
					for (Item item : items) {
						out.set(item.name, plain(first(Values.all(root, item.path, bound))));
					}
					rows.add(out);
				}
			}
		}
		if (items.stream().anyMatch(i -> i.agg != null)) {
			rows = aggregate(entity, items, rows);
		}
		sort(rows, orderBy);
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject r : rows) {
			if (top > 0 && result.size() >= top) {
				break;
			}
			result.add(r);
		}
		return result;
	}

	private static Object first(List<Object> values) {
		return values.isEmpty() ? null : values.get(0);
	}

	/** A basedata reference selected bare gives its id. */
	private static Object plain(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	/** Every combination of entry rows the paths pass through, one map per result row. */
	private static List<Map<String, DynamicObject>> expand(DynamicObject root, List<String> paths) {
		List<String> prefixes = new ArrayList<>();
		for (String p : paths) {
			for (String prefix : entryPrefixes(root, p)) {
				if (!prefixes.contains(prefix)) {
					prefixes.add(prefix);
				}
			}
		}
		prefixes.sort(Comparator.comparingInt(String::length));
		List<Map<String, DynamicObject>> combos = new ArrayList<>();
		combos.add(new LinkedHashMap<>());
		for (String prefix : prefixes) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> combo : combos) {
				List<Object> found = Values.all(root, prefix, combo);
				List<DynamicObject> rows = new ArrayList<>();
				for (Object f : found) {
					if (f instanceof DynamicObjectCollection) {
						rows.addAll((DynamicObjectCollection) f);
					}
				}
				if (rows.isEmpty()) {
					rows.add(new DynamicObject(prefix));
				}
				for (DynamicObject r : rows) {
					Map<String, DynamicObject> m = new LinkedHashMap<>(combo);
					m.put(prefix, r);
					next.add(m);
				}
			}
			combos = next;
		}
		return combos;
	}

	private static List<String> entryPrefixes(DynamicObject root, String path) {
		List<String> prefixes = new ArrayList<>();
		String[] parts = path.split("\\.");
		Object current = root;
		StringBuilder prefix = new StringBuilder();
		for (int i = 0; i < parts.length - 1 && current instanceof DynamicObject; i++) {
			prefix.append(i == 0 ? "" : ".").append(parts[i]);
			Object v = ((DynamicObject) current).values().get(parts[i]);
			if (v instanceof DynamicObjectCollection) {
				prefixes.add(prefix.toString());
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				v = rows.isEmpty() ? null : rows.get(0);
			}
			current = v;
		}
		return prefixes;
	}

	private static List<DynamicObject> aggregate(String entity, List<Item> items, List<DynamicObject> rows) {
		Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
		for (DynamicObject r : rows) {
			List<Object> key = new ArrayList<>();
			items.stream().filter(i -> i.agg == null).forEach(i -> key.add(r.get(i.name)));
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
		}
		if (groups.isEmpty() && items.stream().allMatch(i -> i.agg != null)) {
			groups.put(Collections.emptyList(), Collections.emptyList());
		}
		List<DynamicObject> result = new ArrayList<>();
		for (List<DynamicObject> group : groups.values()) {
			DynamicObject out = new DynamicObject(entity);
			for (Item item : items) {
				if (item.agg == null) {
					out.set(item.name, group.get(0).get(item.name));
					continue;
				}
				Object acc = null;
				for (DynamicObject r : group) {
					Object v = r.get(item.name);
					if (v != null && (acc == null || ("max".equals(item.agg) ? Values.compare(v, acc) > 0 : Values.compare(v, acc) < 0))) {
						acc = v;
					}
				}
				out.set(item.name, acc);
			}
			result.add(out);
		}
		return result;
	}

	/** Sorts rows by "field [asc|desc], ...". */
	public static void sort(List<DynamicObject> rows, String orderBy) {
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			rows.sort(order(orderBy.split(","), DynamicObject::get));
		}
	}

	/** The order of "field", "field asc" or "field desc" parts, first one first, values read by {@code value}. */
	public static <T> Comparator<T> order(String[] parts, BiFunction<T, String, Object> value) {
		Comparator<T> cmp = (a, b) -> 0;
		for (String part : parts) {
			String[] t = part.trim().split("\\s+");
			Comparator<T> c = (a, b) -> Values.compare(value.apply(a, t[0]), value.apply(b, t[0]));
			cmp = cmp.thenComparing(t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? c.reversed() : c);
		}
		return cmp;
	}
}
