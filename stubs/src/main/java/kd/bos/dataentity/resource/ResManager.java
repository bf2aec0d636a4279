// Stand-in for the platform's resource strings: the text itself, formatted with the args when given.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
