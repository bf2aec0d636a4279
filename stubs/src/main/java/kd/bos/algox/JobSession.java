// Stand-in for the batch engine's session: outputs attached since the last commit are computed by the next
// commit (in the calling thread) and can then be read by their id; a session may be committed again and again.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
	private final String name;
	private final Map<DataSetOutput, DataSetX> pending = new LinkedHashMap<>();
	private final Map<String, RowMeta> metas = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> results = new HashMap<>();

	JobSession(String name) {
		this.name = name;
	}

	public DataSetX fromInput(Input... inputs) {
		return DataSetX.from(this, inputs);
	}

	void attach(DataSetOutput output, DataSetX data) {
		pending.put(output, data);
	}

	public void commit(long timeout, TimeUnit unit) {
		for (Map.Entry<DataSetOutput, DataSetX> e : pending.entrySet()) {
			String id = e.getKey().getId();
			metas.put(id, e.getKey().getRowMeta() == null ? e.getValue().getRowMeta() : e.getKey().getRowMeta());
			results.put(id, e.getValue().rows());
		}
		pending.clear();
	}

	/** A fresh reader over a committed output's rows. */
	public DataSet readDataSet(String id) {
		if (!results.containsKey(id)) {
			throw new IllegalStateException("session " + name + ": output " + id + " was not committed");
		}
		return new DataSet(metas.get(id), results.get(id));
	}
}
