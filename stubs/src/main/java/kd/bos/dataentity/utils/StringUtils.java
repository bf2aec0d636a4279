// Stand-in for the platform's string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String join(Object[] array, char separator) {
		return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(String.valueOf(separator)));
	}
}
