// Stand-in host machinery: the runner's invoke command. invoke <class>#<method> [json object] calls a public
// instance method on a new instance, as the field-mapping engine calls its conversion functions: the JSON
// object becomes the argument map (whole numbers as Long; {"entity": e, "id": n} as that record loaded from
// the store); any further parameter gets a new instance of its type.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Invoke {
	private Invoke() {
	}

	public static Object run(List<String> args) throws Exception {
		String[] target = args.get(0).split("#");
		Class<?> type = Class.forName(target[0]);
		Method method = null;
		for (Method m : type.getMethods()) {
			if (m.getName().equals(target[1]) && !Modifier.isStatic(m.getModifiers()) && m.getParameterCount() > 0) {
				method = m;
			}
		}
		if (method == null) {
			throw new NoSuchMethodException(args.get(0));
		}
		Object[] values = new Object[method.getParameterCount()];
		values[0] = convert(args.size() > 1 ? JSON.parseObject(args.get(1)) : new JSONObject());
		for (int i = 1; i < values.length; i++) {
			values[i] = method.getParameterTypes()[i].getDeclaredConstructor().newInstance();
		}
		return Host.invoke(method, type.getDeclaredConstructor().newInstance(), values);
	}

	private static Object convert(Object v) {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			if (o.size() == 2 && o.containsKey("entity") && o.containsKey("id")) {
				return BusinessDataServiceHelper.loadSingle(o.getLong("id"), o.getString("entity"));
			}
			Map<String, Object> map = new LinkedHashMap<>();
			o.forEach((k, x) -> map.put(k, convert(x)));
			return map;
		}
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			((JSONArray) v).forEach(x -> list.add(convert(x)));
			return list;
		}
		return v instanceof Integer ? Long.valueOf((Integer) v) : v;
	}
}
