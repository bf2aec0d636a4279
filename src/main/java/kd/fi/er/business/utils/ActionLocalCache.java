/*
 * Gives each request its own value store: a static synchronized weak-key map holds one cache per
 * RequestContext, made on first get(), and the entry may be dropped once that context is no longer
 * strongly referenced.
 */
package kd.fi.er.business.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * 操作级缓存：只在当前请求（一次操作）内有效，请求结束随请求上下文一起释放
 */
public class ActionLocalCache {

    private static final Map<RequestContext, ActionLocalCache> CACHES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Map<String, Object> values = new HashMap<>();

    /**
     * 当前请求的缓存
     */
    public static ActionLocalCache get() {
        return CACHES.computeIfAbsent(RequestContext.get(), rc -> new ActionLocalCache());
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * 按区域和键取值，没有时由 loader 取得并记住（null 也记住）
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String region, Object key, Supplier<T> loader) {
        // Region and key are joined with '#', so region "a" with key "b#c" and region "a#b" with
        // key "c" land in the same slot.
        String cacheKey = region + "#" + key;
        if (!values.containsKey(cacheKey)) {
            values.put(cacheKey, loader.get());
        }
        return (T) values.get(cacheKey);
    }
}
