// Stand-in host machinery: the in-memory store (entity number -> rows), loaded from and saved to a JSON file.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
	private static Map<String, List<DynamicObject>> entities = new LinkedHashMap<>();
	private static JSONObject context = new JSONObject();
	private static JSONObject config = new JSONObject();
	private static long lastId = 1_000_000L;
	private static volatile int version;
	/** Entities that are another form over one entity's table and records: the grid trip bill. */
	private static final Map<String, String> SHARED = Map.of("er_tripreimbill_grid", "er_tripreimbursebill");

	private Store() {
	}

	public static synchronized void load(Path file) throws IOException {
		JSONObject root = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
		load(root);
	}

	public static synchronized void load(JSONObject root) {
		entities = new LinkedHashMap<>();
		context = root.getJSONObject("context") == null ? new JSONObject() : root.getJSONObject("context");
		config = root.getJSONObject("config") == null ? new JSONObject() : root.getJSONObject("config");
		lastId = 1_000_000L;
		JSONObject data = root.getJSONObject("entities");
		if (data != null) {
			for (String name : data.keySet()) {
				List<DynamicObject> rows = rows(name);
				for (Object row : data.getJSONArray(name)) {
					DynamicObject obj = toObject(name, (JSONObject) row);
					rows.add(obj);
					lastId = Math.max(lastId, obj.getLong("id"));
				}
			}
		}
		version = 0;
	}

	public static synchronized void save(Path file) throws IOException {
		JSONObject root = new JSONObject(true);
		root.put("context", context);
		root.put("config", config);
		JSONObject data = new JSONObject(true);
		entities.forEach((name, rows) -> {
			JSONArray list = new JSONArray();
			rows.forEach(r -> list.add(toJson(r)));
			data.put(name, list);
		});
		root.put("entities", data);
		Files.write(file, JSON.toJSONString(root, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
	}

	public static JSONObject context() {
		return context;
	}

	public static JSONObject config() {
		return config;
	}

	public static int version() {
		return version;
	}

	public static void touch() {
		version++;
	}

	/** The live rows of an entity (an empty list is made for a new entity). */
	public static synchronized List<DynamicObject> rows(String entity) {
		return entities.computeIfAbsent(SHARED.getOrDefault(entity, entity), k -> new ArrayList<>());
	}

	public static synchronized Map<String, List<DynamicObject>> all() {
		return entities;
	}

	public static synchronized long newId() {
		return ++lastId;
	}

	/** The physical table of an entity, as its metadata would name it. */
	public static String tableOf(String entity) {
		return "t_" + SHARED.getOrDefault(entity, entity);
	}

	/** The entity whose table is the given one (any case), or the name itself. */
	public static synchronized String entityOfTable(String table) {
		for (String name : entities.keySet()) {
			if (tableOf(name).equalsIgnoreCase(table) || name.equalsIgnoreCase(table)) {
				return name;
			}
		}
		return table;
	}

	public static synchronized Map<String, List<DynamicObject>> snapshot() {
		Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
		entities.forEach((k, rows) -> {
			List<DynamicObject> list = new ArrayList<>();
			rows.forEach(r -> list.add(copy(r)));
			copy.put(k, list);
		});
		return copy;
	}

	public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
		entities = snapshot;
		touch();
	}

	/** A deep copy: entries copied row by row, nested references copied too. */
	public static DynamicObject copy(DynamicObject source) {
		DynamicObject target = new DynamicObject(source.getDataEntityType().getName());
		source.values().forEach((k, v) -> target.values().put(k, copyValue(k, v)));
		return target;
	}

	private static Object copyValue(String key, Object v) {
		if (v instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = new DynamicObjectCollection(key);
			((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r)));
			return rows;
		}
		if (v instanceof DynamicObject) {
			return copy((DynamicObject) v);
		}
		if (v instanceof List) {
			return new ArrayList<>((List<?>) v);
		}
		return v;
	}

	public static DynamicObject toObject(String name, Map<String, Object> json) {
		DynamicObject obj = new DynamicObject(name);
		json.forEach((k, v) -> obj.values().put(k, fromJson(k, v)));
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static Object fromJson(String key, Object v) {
		if (v instanceof Map) {
			return toObject(key, (Map<String, Object>) v);
		}
		if (v instanceof Collection) {
			Collection<?> list = (Collection<?>) v;
			if (!list.isEmpty() && list.iterator().next() instanceof Map) {
				DynamicObjectCollection rows = new DynamicObjectCollection(key);
				list.forEach(r -> rows.add(toObject(key, (Map<String, Object>) r)));
				return rows;
			}
			List<Object> plain = new ArrayList<>();
			list.forEach(x -> plain.add(fromJson(key, x)));
			return plain;
		}
		if (v instanceof Integer || v instanceof Short) {
			return ((Number) v).longValue();
		}
		if (v instanceof Double || v instanceof Float) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof String && DATE.matcher((String) v).matches()) {
			return Values.toDate(v);
		}
		return v;
	}

	/** A row as JSON: dates as text, references and entries nested. */
	public static Object toJson(Object v) {
		if (v instanceof DynamicObject) {
			JSONObject o = new JSONObject(true);
			((DynamicObject) v).values().forEach((k, x) -> o.put(k, toJson(x)));
			return o;
		}
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			((Collection<?>) v).forEach(x -> a.add(toJson(x)));
			return a;
		}
		if (v instanceof Map) {
			JSONObject o = new JSONObject(true);
			((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), toJson(x)));
			return o;
		}
		if (v instanceof Object[]) {
			JSONArray a = new JSONArray();
			for (Object x : (Object[]) v) {
				a.add(toJson(x));
			}
			return a;
		}
		if (v instanceof Date) {
			return Values.formatDate((Date) v);
		}
		return v;
	}
}
