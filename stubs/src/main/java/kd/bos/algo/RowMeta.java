// Stand-in for the batch engine's row layout: the columns in order.
package kd.bos.algo;

public class RowMeta {
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}
}
