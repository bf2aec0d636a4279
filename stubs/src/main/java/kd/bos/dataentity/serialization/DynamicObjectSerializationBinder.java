// Stand-in for the platform's serialization settings: the entity type and two switches.
package kd.bos.dataentity.serialization;

import kd.bos.entity.MainEntityType;

public class DynamicObjectSerializationBinder {
	private final MainEntityType type;
	private boolean onlyDbProperty;
	private boolean serializeDefaultValue;

	public DynamicObjectSerializationBinder(MainEntityType type) {
		this.type = type;
	}

	public MainEntityType getType() {
		return type;
	}

	public void setOnlyDbProperty(boolean onlyDbProperty) {
		this.onlyDbProperty = onlyDbProperty;
	}

	public void setSerializeDefaultValue(boolean serializeDefaultValue) {
		this.serializeDefaultValue = serializeDefaultValue;
	}
}
