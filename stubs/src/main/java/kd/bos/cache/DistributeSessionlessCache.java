// Stand-in for the platform's distributed cache.
package kd.bos.cache;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
	void put(String key, String value);

	void put(String key, String value, int timeoutSeconds);

	void put(String key, String value, int timeout, TimeUnit unit);

	void put(String key, byte[] value);

	Object get(String key);

	byte[] getByteValue(String key);

	boolean contains(String key);

	void remove(String... keys);

	List<String> getKeysWithPrefix(String prefix);
}
