// Stand-in for the platform's JSON serializer: fills a data entity from a map of property values.
package kd.bos.dataentity.serialization;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class DcJsonSerializer {
	private final DynamicObjectSerializationBinder binder;

	public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
		this.binder = binder;
	}

	/** Copies the map's values into the target (a new one of the binder's type when null) and returns it. */
	@SuppressWarnings("unchecked")
	public Object deserializeFromMap(Map<?, ?> map, Object target) {
		DynamicObject obj = target instanceof DynamicObject ? (DynamicObject) target : new DynamicObject(binder.getType());
		Store.toObject(obj.getDataEntityType().getName(), (Map<String, Object>) map).values().forEach(obj::set);
		return obj;
	}
}
