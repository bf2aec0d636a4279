// Stand-in for the platform's cache factory: one in-process map with expiry serves as the distributed cache.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	/** Every live key, for the runner's printout. */
	public static List<String> keys() {
		return COMMON.getDistributeSessionlessCache().getKeysWithPrefix("");
	}

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return new DistributeSessionlessCache() {
			@Override
			public void put(String key, String value) {
				ENTRIES.put(key, new Object[] {value, Long.MAX_VALUE});
			}

			@Override
			public void put(String key, String value, int timeoutSeconds) {
				ENTRIES.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
			}

			@Override
			public void put(String key, String value, int timeout, TimeUnit unit) {
				ENTRIES.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
			}

			@Override
			public void put(String key, byte[] value) {
				ENTRIES.put(key, new Object[] {value, Long.MAX_VALUE});
			}

			@Override
			public Object get(String key) {
				Object[] e = ENTRIES.get(key);
				if (e != null && (Long) e[1] < System.currentTimeMillis()) {
					ENTRIES.remove(key);
					e = null;
				}
				return e == null ? null : e[0];
			}

			@Override
			public byte[] getByteValue(String key) {
				Object v = get(key);
				return v instanceof byte[] ? (byte[]) v : null;
			}

			@Override
			public boolean contains(String key) {
				return get(key) != null;
			}

			@Override
			public void remove(String... keys) {
				for (String k : keys) {
					ENTRIES.remove(k);
				}
			}

			@Override
			public List<String> getKeysWithPrefix(String prefix) {
				List<String> list = new ArrayList<>();
				for (String k : new ArrayList<>(ENTRIES.keySet())) {
					if (k.startsWith(prefix) && get(k) != null) {
						list.add(k);
					}
				}
				return list;
			}
		};
	}
}
