// Stand-in for the platform's serialization helper: values (data entities included) as JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import standin.Store;

public class SerializationUtils {
	public static String toJsonString(Object value) {
		return JSON.toJSONString(Store.toJson(value));
	}
}
