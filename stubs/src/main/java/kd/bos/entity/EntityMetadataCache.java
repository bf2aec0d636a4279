// Stand-in for the platform's metadata cache: an entity's metadata with its number and table.
package kd.bos.entity;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return new MainEntityType(entityNumber);
	}
}
