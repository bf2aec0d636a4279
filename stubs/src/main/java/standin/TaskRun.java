// Stand-in host machinery: the runner's "task" command. task <taskClass> [key=value...] creates the scheduled task
// by class name, runs execute(context, params), waits for its background work, then prints the rows it wrote per
// entity (and how many it deleted) and the distributed-cache keys it set.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;

public final class TaskRun {
	private TaskRun() {
	}

	public static Object run(List<String> args) throws Exception {
		Map<String, Object> params = new LinkedHashMap<>();
		for (String arg : args.subList(1, args.size())) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
		Map<String, Object> cacheBefore = new LinkedHashMap<>();
		CacheFactory.keys().forEach(k -> cacheBefore.put(k, cache.get(k)));
		Map<String, Set<DynamicObject>> before = new LinkedHashMap<>();
		Store.all().forEach((name, rows) -> before.put(name, identitySet(rows)));

		JSONObject out = new JSONObject(true);
		out.put("task", args.get(0));
		try {
			AbstractTask task = (AbstractTask) Class.forName(args.get(0)).getDeclaredConstructor().newInstance();
			task.execute(RequestContext.get(), params);
		} catch (Exception e) {
			out.put("exception", e.getClass().getName());
			out.put("message", e.getMessage());
		}
		Pool.awaitAll(120);

		JSONObject written = new JSONObject(true);
		new ArrayList<>(Store.all().keySet()).forEach(name -> {
			Set<DynamicObject> old = before.getOrDefault(name, Collections.emptySet());
			Set<DynamicObject> now = identitySet(Store.rows(name));
			JSONArray rows = new JSONArray();
			now.stream().filter(r -> !old.contains(r)).forEach(r -> rows.add(Store.toJson(r)));
			long deleted = old.stream().filter(r -> !now.contains(r)).count();
			if (!rows.isEmpty() || deleted > 0) {
				JSONObject e = new JSONObject(true);
				e.put("written", rows.size());
				e.put("deleted", deleted);
				e.put("rows", rows);
				written.put(name, e);
			}
		});
		out.put("entities", written);
		JSONObject keys = new JSONObject(true);
		for (String k : CacheFactory.keys()) {
			Object v = cache.get(k);
			if (v != cacheBefore.get(k)) {
				keys.put(k, v instanceof byte[] ? ((byte[]) v).length + " bytes" : v);
			}
		}
		out.put("cache", keys);
		return out;
	}

	private static Set<DynamicObject> identitySet(List<DynamicObject> rows) {
		Set<DynamicObject> set = Collections.newSetFromMap(new IdentityHashMap<>());
		synchronized (Store.class) {
			set.addAll(rows);
		}
		return set;
	}
}
