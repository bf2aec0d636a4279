// Stand-in host machinery: the filter expressions of the batch engine (col = 'x', col in ('a','b'), not in,
// <>, <, <=, >, >=, and/or, parentheses) as a test on a row.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RowFilter {
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|>=|<=|[=<>(),]|[^\\s=<>!(),']+)");
	private final List<String> tokens = new ArrayList<>();
	private int at;

	private RowFilter(String text) {
		Matcher m = TOKEN.matcher(text);
		while (m.lookingAt()) {
			tokens.add(m.group(1));
			m.region(m.end(), text.length());
		}
		if (!text.substring(m.regionStart()).trim().isEmpty()) {
			throw new IllegalArgumentException("filter: " + text);
		}
	}

	public static Predicate<Map<String, Object>> parse(String text) {
		RowFilter p = new RowFilter(text);
		Predicate<Map<String, Object>> result = p.or();
		if (p.at != p.tokens.size()) {
			throw new IllegalArgumentException("filter: " + text);
		}
		return result;
	}

	private String peek() {
		return at < tokens.size() ? tokens.get(at) : "";
	}

	private String take() {
		if (at >= tokens.size()) {
			throw new IllegalArgumentException("filter ends early: " + String.join(" ", tokens));
		}
		return tokens.get(at++);
	}

	private Predicate<Map<String, Object>> or() {
		Predicate<Map<String, Object>> p = and();
		while ("or".equalsIgnoreCase(peek())) {
			take();
			p = p.or(and());
		}
		return p;
	}

	private Predicate<Map<String, Object>> and() {
		Predicate<Map<String, Object>> p = atom();
		while ("and".equalsIgnoreCase(peek())) {
			take();
			p = p.and(atom());
		}
		return p;
	}

	private Predicate<Map<String, Object>> atom() {
		if ("(".equals(peek())) {
			take();
			Predicate<Map<String, Object>> p = or();
			take();
			return p;
		}
		String column = take();
		String op = take().toLowerCase();
		boolean not = "not".equals(op);
		if (not) {
			op = take().toLowerCase();
		}
		if ("in".equals(op)) {
			List<Object> values = new ArrayList<>();
			take();
			while (!")".equals(peek())) {
				values.add(literal(take()));
				if (",".equals(peek())) {
					take();
				}
			}
			take();
			boolean negate = not;
			return row -> values.stream().anyMatch(v -> row.get(column) != null && Values.compare(row.get(column), v) == 0) != negate;
		}
		Object value = literal(take());
		String cmp = op;
		return row -> {
			Object v = row.get(column);
			if (v == null || value == null) {
				return false;
			}
			int c = Values.compare(v, value);
			switch (cmp) {
				case "=":
					return c == 0;
				case "<>":
				case "!=":
					return c != 0;
				case ">":
					return c > 0;
				case ">=":
					return c >= 0;
				case "<":
					return c < 0;
				case "<=":
					return c <= 0;
				default:
					throw new IllegalArgumentException("filter operator " + cmp);
			}
		};
	}

	private static Object literal(String token) {
		if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replace("''", "'");
		}
		return "null".equalsIgnoreCase(token) ? null : Values.toDecimal(token);
	}
}
