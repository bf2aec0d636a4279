// Stand-in for the platform's metadata service: the same answer as EntityMetadataCache.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return EntityMetadataCache.getDataEntityType(entityNumber);
	}
}
