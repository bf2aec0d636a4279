// Stand-in host machinery: the page cache of one open form (IPageCache); background work writes it too.
package standin;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public void remove(String key) {
		values.remove(key);
	}

	@Override
	public Map<String, String> getAll() {
		return new TreeMap<>(values);
	}
}
