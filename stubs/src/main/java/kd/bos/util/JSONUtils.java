// Stand-in for the platform's JSON helper: fastjson text of a value.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {
	public static String toString(Object value) throws IOException {
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
	}
}
