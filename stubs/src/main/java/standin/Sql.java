// Stand-in host machinery: a small SQL interpreter over the store for the statements src/main/java holds:
// "select COLS from TABLE" and "update TABLE set COL = ?|null where COL = ?|in (1,2)". TABLE is an entity's
// alias (Store.entityOfTable); a column is "F" + property name, or the property name, in any case.
package standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import kd.bos.dataentity.entity.DynamicObject;

public final class Sql {
	private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s*");
	private static final Pattern UPDATE = Pattern.compile(
			"(?is)\\s*update\\s+(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*(\\?|null)\\s+where\\s+(\\w+)\\s*(?:=\\s*\\?|in\\s*\\(([^)]*)\\))\\s*");

	private Sql() {
	}

	/** select COLS from TABLE: the rows as a JDBC result set. */
	public static ResultSet select(String sql) throws SQLException {
		Matcher m = matcher(SELECT, sql);
		String[] cols = m.group(1).trim().split("\\s*,\\s*");
		List<DynamicObject> rows = rowsOf(m.group(2));
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(cols.length);
		for (int c = 0; c < cols.length; c++) {
			int type = Types.VARCHAR;
			for (DynamicObject row : rows) {
				Object v = jdbc(row.get(property(row, cols[c])));
				if (v != null) {
					type = v instanceof Long ? Types.BIGINT : v instanceof BigDecimal ? Types.DECIMAL
							: v instanceof Timestamp ? Types.TIMESTAMP : v instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR;
					break;
				}
			}
			md.setColumnName(c + 1, cols[c]);
			md.setColumnLabel(c + 1, cols[c]);
			md.setColumnType(c + 1, type);
			md.setNullable(c + 1, ResultSetMetaData.columnNullable);
		}
		CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
		rs.setMetaData(md);
		for (DynamicObject row : rows) {
			rs.afterLast();
			rs.moveToInsertRow();
			for (int c = 0; c < cols.length; c++) {
				rs.updateObject(c + 1, jdbc(row.get(property(row, cols[c]))));
			}
			rs.insertRow();
			rs.moveToCurrentRow();
		}
		rs.beforeFirst();
		return rs;
	}

	/** update TABLE set COL = ?|null where COL = ?|in (...): the number of rows changed. */
	public static int update(String sql, Object[] params) {
		Matcher m = matcher(UPDATE, sql);
		Object value = "?".equals(m.group(3)) ? params[0] : null;
		List<Object> keys = new ArrayList<>();
		if (m.group(5) == null) {
			keys.add(params["?".equals(m.group(3)) ? 1 : 0]);
		} else {
			for (String k : m.group(5).split(",")) {
				keys.add(k.trim().replace("'", ""));
			}
		}
		int count = 0;
		synchronized (Store.class) {
			for (DynamicObject row : rowsOf(m.group(1))) {
				Object key = row.get(property(row, m.group(4)));
				if (key != null && keys.stream().anyMatch(k -> k != null && Values.compare(key, k) == 0)) {
					row.set(property(row, m.group(2)), value);
					count++;
				}
			}
		}
		if (count > 0) {
			Store.touch();
		}
		return count;
	}

	private static Matcher matcher(Pattern pattern, String sql) {
		Matcher m = pattern.matcher(sql);
		if (!m.matches()) {
			throw new IllegalArgumentException("SQL the stand-in does not read: " + sql);
		}
		return m;
	}

	private static List<DynamicObject> rowsOf(String table) {
		List<DynamicObject> rows = Store.all().get(Store.entityOfTable(table));
		return rows == null ? Collections.emptyList() : rows;
	}

	/** The row's property a column names: "F" + property or the property, any case; new ones lower case. */
	private static String property(DynamicObject row, String column) {
		for (String k : row.values().keySet()) {
			if (("f" + k).equalsIgnoreCase(column)) {
				return k;
			}
		}
		for (String k : row.values().keySet()) {
			if (k.equalsIgnoreCase(column)) {
				return k;
			}
		}
		String c = column.toLowerCase();
		return c.startsWith("f") ? c.substring(1) : c;
	}

	private static Object jdbc(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
	}
}
