// Stand-in host machinery: the filter expressions of the batch engine (col = 'x', col in ('a','b')) as a test on a row.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RowFilter {
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[=(),]|[^\\s=(),']+)");

	private RowFilter() {
	}

	public static Predicate<Map<String, Object>> parse(String text) {
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(text);
		while (m.lookingAt()) {
			tokens.add(m.group(1));
			m.region(m.end(), text.length());
		}
		if (tokens.size() < 3 || !text.substring(m.regionStart()).trim().isEmpty()) {
			throw new IllegalArgumentException("filter: " + text);
		}
		String column = tokens.get(0);
		String op = tokens.get(1).toLowerCase();
		List<Object> values = new ArrayList<>();
		if ("in".equals(op)) {
			tokens.subList(2, tokens.size()).stream().filter(t -> !"(".equals(t) && !")".equals(t) && !",".equals(t))
					.forEach(t -> values.add(literal(t)));
		} else if ("=".equals(op) && tokens.size() == 3) {
			values.add(literal(tokens.get(2)));
		} else {
			throw new IllegalArgumentException("filter: " + text);
		}
		return row -> values.stream().anyMatch(v -> row.get(column) != null && v != null && Values.compare(row.get(column), v) == 0);
	}

	private static Object literal(String token) {
		if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replace("''", "'");
		}
		return "null".equalsIgnoreCase(token) ? null : Values.toDecimal(token);
	}
}
