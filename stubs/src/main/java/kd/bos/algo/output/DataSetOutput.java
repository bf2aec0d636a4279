// Stand-in for the batch engine's output: a named place the session's commit fills with the result rows.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
	private static final AtomicLong SEQ = new AtomicLong();
	private final String id = "output-" + SEQ.incrementAndGet();
	private final RowMeta rowMeta;

	public DataSetOutput(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public String getId() {
		return id;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
