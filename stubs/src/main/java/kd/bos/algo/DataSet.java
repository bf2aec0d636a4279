// Stand-in for the batch engine's result: read once, as an iterator or in a for-each loop; a closed set has no
// more rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final RowMeta rowMeta;
	private List<Map<String, Object>> rows;
	private int next;

	public DataSet(RowMeta rowMeta, List<Map<String, Object>> rows) {
		this.rowMeta = rowMeta;
		this.rows = new ArrayList<>(rows);
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new Row(rows.get(next++));
	}

	@Override
	public void close() {
		rows = new ArrayList<>();
		next = 0;
	}
}
