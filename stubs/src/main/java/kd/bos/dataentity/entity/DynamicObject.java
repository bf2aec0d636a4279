// Stand-in for the platform's data entity: a map of property values, read and written by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import standin.Values;

public class DynamicObject {
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(MainEntityType type) {
		this(type == null ? null : type.getName());
	}

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public MainEntityType getDataEntityType() {
		return new MainEntityType(entityName);
	}

	/** The values as stored, for the stand-in's own use. */
	public Map<String, Object> values() {
		return values;
	}

	public Object get(String property) {
		if (!values.containsKey(property) && isRefId(property)) {
			Object ref = values.get(property.substring(0, property.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
		}
		if (values.containsKey(property) || property.indexOf('.') < 0) {
			return values.get(property);
		}
		return Values.path(this, property);
	}

	/** "x_id" names the id of reference x where x is held (or nothing else is). */
	private boolean isRefId(String property) {
		return property.endsWith("_id") && property.length() > 3;
	}

	public Object get(int index) {
		return values.values().toArray()[index];
	}

	public void set(String property, Object value) {
		if (isRefId(property) && !values.containsKey(property)) {
			// the reference set by its id: a bare id stands for the record, a held record of that id stays
			String ref = property.substring(0, property.length() - 3);
			if (!(values.get(ref) instanceof DynamicObject && Values.compare(values.get(ref), value) == 0)) {
				values.put(ref, value);
			}
			return;
		}
		values.put(property, value);
	}

	public boolean containsProperty(String property) {
		return values.containsKey(property);
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? 0L : id;
	}

	public String getString(String property) {
		return Values.toStr(get(property));
	}

	public long getLong(String property) {
		Long v = Values.toLong(get(property));
		return v == null ? 0L : v;
	}

	public int getInt(String property) {
		Long v = Values.toLong(get(property));
		return v == null ? 0 : v.intValue();
	}

	public boolean getBoolean(String property) {
		return Values.toBool(get(property));
	}

	public BigDecimal getBigDecimal(String property) {
		BigDecimal v = Values.toDecimal(get(property));
		return v == null ? BigDecimal.ZERO : v;
	}

	public Date getDate(String property) {
		return Values.toDate(get(property));
	}

	public DynamicObject getDynamicObject(String property) {
		Object v = get(property);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String property) {
		Object v = values.get(property);
		if (!(v instanceof DynamicObjectCollection)) {
			v = new DynamicObjectCollection(property);
			values.put(property, v);
		}
		return (DynamicObjectCollection) v;
	}

	@Override
	public String toString() {
		return entityName + values;
	}
}
