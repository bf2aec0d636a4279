// Stand-in for the platform's configuration: the store file's "config" section.
package kd.bos.util;

import standin.Store;

public class ConfigurationUtil {
	public static String getString(String key) {
		return Store.config().getString(key);
	}
}
