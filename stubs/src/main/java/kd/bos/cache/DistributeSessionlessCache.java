// Stand-in for the platform's distributed cache.
package kd.bos.cache;

import java.util.List;

public interface DistributeSessionlessCache {
	void put(String key, String value);

	void put(String key, String value, int timeoutSeconds);

	void put(String key, byte[] value);

	Object get(String key);

	byte[] getByteValue(String key);

	boolean contains(String key);

	void remove(String... keys);

	List<String> getKeysWithPrefix(String prefix);
}
