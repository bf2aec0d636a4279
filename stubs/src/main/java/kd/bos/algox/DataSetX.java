// Stand-in for the batch engine's data set: a lazy chain of steps over rows read from the store when the
// session commits. sum/count after groupBy aggregate per group, without groupBy over all rows (no rows in, no
// row out); a summed or counted column keeps its name.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import standin.Query;
import standin.RowFilter;
import standin.Values;

public class DataSetX {
	private final JobSession session;
	private final List<Field> fields;
	private final Supplier<List<Map<String, Object>>> source;
	/** Group keys of a pending aggregation (empty: over all rows), or null for plain rows. */
	private final List<String> keys;
	/** The pending aggregates: function and column. */
	private final List<String[]> aggs;

	private DataSetX(JobSession session, List<Field> fields, Supplier<List<Map<String, Object>>> source, List<String> keys,
			List<String[]> aggs) {
		this.session = session;
		this.fields = fields;
		this.source = source;
		this.keys = keys;
		this.aggs = aggs;
	}

	private DataSetX with(List<Field> newFields, Supplier<List<Map<String, Object>>> newSource) {
		return new DataSetX(session, newFields, newSource, null, null);
	}

	static DataSetX from(JobSession session, Input[] inputs) {
		List<OrmInput> sources = new ArrayList<>();
		for (Input input : inputs) {
			sources.add((OrmInput) input);
		}
		List<Field> fields = sources.isEmpty() ? new ArrayList<>() : Arrays.asList(sources.get(0).getRowMeta().getFields());
		return new DataSetX(session, fields, () -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			sources.forEach(s -> rows.addAll(rename(s.read(), fields)));
			return rows;
		}, null, null);
	}

	/** Gives rows the names of the fields, column by column. */
	private static List<Map<String, Object>> rename(List<Map<String, Object>> rows, List<Field> fields) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			Map<String, Object> named = new LinkedHashMap<>();
			List<Object> values = new ArrayList<>(row.values());
			for (int i = 0; i < fields.size() && i < values.size(); i++) {
				named.put(fields.get(i).getName(), values.get(i));
			}
			result.add(named);
		}
		return result;
	}

	/** This data set with any pending aggregation carried out. */
	private DataSetX plain() {
		if (keys == null) {
			return this;
		}
		List<Field> out = new ArrayList<>();
		keys.forEach(k -> out.add(field(k)));
		aggs.forEach(a -> out.add(new Field(a[1], "count".equals(a[0]) ? DataType.LongType : DataType.BigDecimalType)));
		return with(out, () -> {
			Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
			for (Map<String, Object> row : source.get()) {
				List<Object> key = keys.stream().map(row::get).collect(Collectors.toList());
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			groups.forEach((key, group) -> {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 0; i < keys.size(); i++) {
					row.put(keys.get(i), key.get(i));
				}
				for (String[] a : aggs) {
					List<Object> values = group.stream().map(r -> r.get(a[1])).filter(v -> v != null).collect(Collectors.toList());
					row.put(a[1], "count".equals(a[0]) ? (Object) (long) values.size()
							: values.stream().map(Values::toDecimal).reduce(BigDecimal::add).orElse(null));
				}
				rows.add(row);
			});
			return rows;
		});
	}

	private Field field(String name) {
		return fields.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(new Field(name, DataType.AnyType));
	}

	List<Map<String, Object>> rows() {
		return plain().source.get();
	}

	public RowMeta getRowMeta() {
		return new RowMeta(plain().fields.toArray(new Field[0]));
	}

	public DataSetX select(String... names) {
		DataSetX p = plain();
		List<Field> out = Arrays.stream(names).map(p::field).collect(Collectors.toList());
		return with(out, () -> p.rows().stream().map(row -> {
			Map<String, Object> r = new LinkedHashMap<>();
			for (String n : names) {
				r.put(n, row.get(n));
			}
			return r;
		}).collect(Collectors.toList()));
	}

	public DataSetX filter(String expression) {
		DataSetX p = plain();
		Predicate<Map<String, Object>> test = RowFilter.parse(expression);
		return with(p.fields, () -> p.rows().stream().filter(test).collect(Collectors.toList()));
	}

	public DataSetX groupBy(String[] groupKeys) {
		DataSetX p = plain();
		return new DataSetX(session, p.fields, p.source, Arrays.asList(groupKeys), new ArrayList<>());
	}

	public DataSetX sum(String name) {
		return aggregate("sum", name);
	}

	public DataSetX count(String name) {
		return aggregate("count", name);
	}

	private DataSetX aggregate(String function, String name) {
		List<String[]> more = new ArrayList<>(aggs == null ? new ArrayList<>() : aggs);
		more.add(new String[] {function, name});
		return new DataSetX(session, fields, source, keys == null ? new ArrayList<>() : keys, more);
	}

	public DataSetX distinct(String... names) {
		DataSetX p = plain();
		return with(p.fields, () -> {
			Set<List<Object>> seen = new LinkedHashSet<>();
			return p.rows().stream().filter(row -> seen.add(Arrays.stream(names).map(row::get).collect(Collectors.toList())))
					.collect(Collectors.toList());
		});
	}

	/** "column", "column asc" or "column desc", first one first. */
	public DataSetX orderBy(String[] orders) {
		DataSetX p = plain();
		Comparator<Map<String, Object>> order = Query.order(orders, Map::get);
		return with(p.fields, () -> p.rows().stream().sorted(order).collect(Collectors.toList()));
	}

	public DataSetX top(int n) {
		DataSetX p = plain();
		return with(p.fields, () -> p.rows().stream().limit(n).collect(Collectors.toList()));
	}

	/** The rows of both, the other's columns taken in order under this one's names. */
	public DataSetX union(DataSetX other) {
		DataSetX p = plain();
		DataSetX q = other.plain();
		List<Field> out = p.fields.isEmpty() ? q.fields : p.fields;
		return with(out, () -> {
			List<Map<String, Object>> rows = new ArrayList<>(rename(p.rows(), out));
			rows.addAll(rename(q.rows(), out));
			return rows;
		});
	}

	public void output(DataSetOutput output) {
		session.attach(output, plain());
	}
}
