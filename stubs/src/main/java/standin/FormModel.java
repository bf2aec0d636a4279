// Stand-in host machinery: the data model of one open form (IDataModel): one data entity built from the
// form definition, with entries and sub-entries; basedata values set by id are loaded from the store.
package standin;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class FormModel implements IDataModel {
	private final Forms.Def def;
	private final DynamicObject entity;
	private final Map<String, Integer> currentRows = new ConcurrentHashMap<>();
	private int init;
	private boolean dataChanged;
	private BiConsumer<Forms.Field, Object> changeListener;

	public FormModel(Forms.Def def) {
		this.def = def;
		this.entity = new DynamicObject(def.number);
		fill(entity, null);
	}

	/** Stand-in's own: the model of a stored record (this object), its basedata references resolved from the store. */
	public FormModel(Forms.Def def, DynamicObject data) {
		this.def = def;
		this.entity = data;
		load(data, null);
	}

	private void load(DynamicObject row, String entry) {
		for (Forms.Field f : def.fields.values()) {
			if (Objects.equals(f.entry, entry) && row.containsProperty(f.name)) {
				Object v = row.get(f.name);
				if ("entry".equals(f.type)) {
					row.getDynamicObjectCollection(f.name).forEach(r -> load(r, f.name));
				} else {
					row.set(f.name, convert(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
				}
			}
		}
	}

	/** Stand-in's own: told of each changed value outside beginInit/endInit (the view sends propertyChanged). */
	public void setChangeListener(BiConsumer<Forms.Field, Object> changeListener) {
		this.changeListener = changeListener;
	}

	private void fill(DynamicObject row, String entry) {
		for (Forms.Field f : def.fields.values()) {
			if (Objects.equals(f.entry, entry)) {
				if ("entry".equals(f.type) || "mulbasedata".equals(f.type)) {
					row.getDynamicObjectCollection(f.name);
				} else {
					row.set(f.name, f.defaultValue == null ? null : convert(f, f.defaultValue));
				}
			}
		}
	}

	private Forms.Field field(String key) {
		Forms.Field f = def.fields.get(key);
		if (f == null) {
			throw new IllegalArgumentException("form " + def.number + " has no field " + key);
		}
		return f;
	}

	/** The rows of an entry; a sub-entry's rows are those under the given row of its parent entry. */
	private DynamicObjectCollection rows(Forms.Field entry, int parentRowIndex) {
		if (entry.entry == null) {
			return entity.getDynamicObjectCollection(entry.name);
		}
		Forms.Field parent = field(entry.entry);
		return rows(parent, current(parent)).get(parentRowIndex).getDynamicObjectCollection(entry.name);
	}

	private int current(Forms.Field entry) {
		return currentRows.getOrDefault(entry.name, 0);
	}

	private DynamicObject holder(Forms.Field f, int rowIndex, int parentRowIndex) {
		return f.entry == null ? entity : rows(field(f.entry), parentRowIndex).get(rowIndex);
	}

	private int currentRow(Forms.Field f) {
		return f.entry == null ? 0 : current(field(f.entry));
	}

	private int currentParentRow(Forms.Field f) {
		Forms.Field entry = f.entry == null ? null : field(f.entry);
		return entry == null || entry.entry == null ? 0 : current(field(entry.entry));
	}

	@Override
	public Object getValue(String key) {
		Forms.Field f = field(key);
		return getValue(key, currentRow(f), currentParentRow(f));
	}

	@Override
	public Object getValue(String key, int rowIndex) {
		return getValue(key, rowIndex, currentParentRow(field(key)));
	}

	@Override
	public Object getValue(String key, int rowIndex, int parentRowIndex) {
		return holder(field(key), rowIndex, parentRowIndex).get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		Forms.Field f = field(key);
		setValue(key, value, currentRow(f), currentParentRow(f));
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		setValue(key, value, rowIndex, currentParentRow(field(key)));
	}

	@Override
	public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
		Forms.Field f = field(key);
		DynamicObject row = holder(f, rowIndex, parentRowIndex);
		Object old = row.get(key);
		Object now = convert(f, value);
		row.set(key, now);
		dataChanged = true;
		if (init == 0 && changeListener != null && !Objects.equals(Values.toStr(old), Values.toStr(now))) {
			changeListener.accept(f, now);
		}
	}

	/** A value as the field holds it: basedata as its record, dates as Date, numbers as BigDecimal... */
	private Object convert(Forms.Field f, Object value) {
		switch (f.type) {
			case "basedata":
				return basedata(f.entity, value);
			case "mulbasedata":
				return mulBasedata(f, value);
			case "date":
				return Values.toDate(value);
			case "decimal":
				return Values.toDecimal(value);
			case "integer":
				Long n = Values.toLong(value);
				return n == null ? null : n.intValue();
			case "boolean":
				return Values.toBool(value);
			case "text":
			case "combo":
				return Values.toStr(value);
			default:
				return value;
		}
	}

	private static DynamicObject basedata(String entityName, Object value) {
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		String id = Values.toStr(value);
		if (id.isEmpty() || "0".equals(id)) {
			return null;
		}
		if (entityName == null) {
			DynamicObject ref = new DynamicObject((String) null);
			ref.set("id", Values.toLong(value));
			return ref;
		}
		List<DynamicObject> rows = Query.match(entityName, new QFilter[] {new QFilter("id", "=", id)});
		return rows.isEmpty() ? null : rows.get(0);
	}

	private DynamicObjectCollection mulBasedata(Forms.Field f, Object value) {
		// rows already holding fbasedataid stay; a collection of the basedata records themselves is made into rows
		if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).stream().allMatch(r -> r.containsProperty("fbasedataid"))) {
			return (DynamicObjectCollection) value;
		}
		Collection<?> ids = value == null ? List.of() : value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value.toString().split(","));
		DynamicObjectCollection rows = new DynamicObjectCollection(f.name);
		for (Object id : ids) {
			DynamicObject target = basedata(f.entity, id instanceof String ? ((String) id).trim() : id);
			if (target != null) {
				DynamicObject row = rows.addNew();
				row.set("fbasedataid", target);
				row.set("fbasedataid_id", target.getPkValue());
			}
		}
		return rows;
	}

	@Override
	public DynamicObject getDataEntity() {
		return entity;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return entity;
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		Forms.Field entry = field(entryKey);
		return rows(entry, entry.entry == null ? 0 : current(field(entry.entry)));
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return getEntryRowCount(entryKey) == 0 ? -1 : current(field(entryKey));
	}

	/** Stand-in's own (the platform's model has it too): moves the focus of an entry to a row. */
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(field(entryKey).name, rowIndex);
	}

	/** A new row at the end of the entry (under the current row of the parent entry for a sub-entry). */
	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = rows.addNew();
		fill(row, entryKey);
		dataChanged = true;
		return rows.size() - 1;
	}

	@Override
	public Object getProperty(String key) {
		return def.fields.get(key);
	}

	@Override
	public void beginInit() {
		init++;
	}

	@Override
	public void endInit() {
		init = Math.max(0, init - 1);
	}

	@Override
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	/** Stand-in's own: whether the data changed since the form opened or setDataChanged. */
	public boolean isDataChanged() {
		return dataChanged;
	}
}
