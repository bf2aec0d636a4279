/*
 * Caches trip-board query results in a Guava in-memory cache (up to 3000 entries, dropped 180
 * seconds after being written) and in the er_index_result table, which stores gzip-compressed,
 * Base64-encoded payloads keyed by cachekey. Simple values are cached in the distributed Redis
 * cache instead. put first clears the key, then stores real-time values as Jackson JSON under the
 * key, or summary lists as Kryo data split into one row per date-range group. getLocalCacheData
 * checks memory, then the table, then decodes the row and refills memory. Kryo instances are per
 * thread and only accept registered classes.
 */
package kd.fi.er.formplugin.web.tripboards.manager;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.io.IOUtils;

public class CacheManager {
    private static final Log logger = LogFactory.getLog(CacheManager.class);
    /**
     * Only the one-argument constructor sets this; removePageCache needs it to be non-null.
     */
    private IPageCache pageCache;

    public CacheManager() {
    }


    public CacheManager(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    // #LOCALCACHEDATA
    protected static final Cache<String, Object> localDataCache = CacheBuilder.newBuilder()
            .maximumSize(3000)
            .expireAfterWrite(180, TimeUnit.SECONDS)
            .concurrencyLevel(16)
            .build();


    // 定义一个ThreadLocal变量来存放Kryo对象，每个线程都会有Kryo对象的独立副本，Kryo 本身不是线程安全的
    private static final ThreadLocal<Kryo> kryoThreadLocal = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        // Reference tracking writes an object that is reached twice only once, and it also allows
        // cyclic graphs.
        kryo.setReferences(true);
        // With registration required, writing or reading any class not registered below throws.
        // This includes types nested inside SummaryModel.
        kryo.setRegistrationRequired(true);

        // 注册其他需要序列化的类
        kryo.register(SummaryModel.class);
        // Kryo assigns ids in registration order, so reordering or inserting entries changes the
        // ids that stored payloads depend on.
        kryo.register(List.class);
        kryo.register(ArrayList.class);
        kryo.register(Set.class);
        kryo.register(HashSet.class);
        kryo.register(String.class);
        kryo.register(HashMap.class);
        kryo.register(BigDecimal.class);
        kryo.register(Date.class);
        kryo.register(Timestamp.class);

        return kryo;
    });

    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 创建一个可重用的ObjectWriter
    private static final ObjectWriter objectWriter = objectMapper.writer();

    /**
     * 获取redis缓存
     */
    public static DistributeSessionlessCache getRedisCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }

    public static Cache<String, Object> getLocalDataCache() {
        return localDataCache;
    }
    /**
     * Returns the memory entry when present. Otherwise it loads the row whose cachekey equals the
     * key exactly, decodes it with getDBCache, and caches the decoded value in memory. Any
     * exception yields null, the same as a miss. clazz is only used for real-time data.
     */
    public static <T> Object getLocalCacheData(String key, Map<String, Object> queryMap, Class<T> clazz){
        try {
            Object ifPresent = localDataCache.getIfPresent(key);
            if (ifPresent != null) {
                // 命中本地缓存
                return ifPresent;
            }
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_index_result",
                    "result_tag",
                    new QFilter[]{new QFilter("cachekey", "=", key)});
            if (dynamicObject == null) {
                // 没命中本地缓存也不在数据库
                return null;
            }
            T t = getDBCache(clazz, dynamicObject, queryMap);
            // Guava rejects null values, so a row that decodes to null throws here, and the catch
            // returns null.
            localDataCache.put(key, t);
            return t;
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Decodes Base64, then gunzips. The mere presence of "isReal" in queryMap, whatever its value,
     * selects JSON decoding into clazz. Otherwise the bytes are read as a Kryo summary list and
     * copied into a new ArrayList.
     */
    private static <T> T getDBCache(Class<T> clazz, DynamicObject dynamicObject, Map<String, Object> queryMap) {
        String resultStr = dynamicObject.getString("result_tag");
        byte[] resultTag = Base64.getDecoder().decode(resultStr);
        byte[] decompressedValue = decompress(resultTag);
        if (queryMap.containsKey("isReal")) {
            // 实时数据
            return deserializeDynamicObject(decompressedValue, clazz);
        }
        List<SummaryModel> returnData = new ArrayList<>(16);
        returnData.addAll(deserializeSummaryModel(decompressedValue));
        return (T) returnData;
    }

    /**
     * The key is cleared locally and in Redis first, and each table row written replaces the row
     * already under its key. Real-time values are stored under the key itself. Summary lists are
     * stored only under the key plus a date-range suffix per group.
     */
    public static <T> void put(String key, T value, Map<String, Object> queryMap) {
        // Only the exact key is cleared. Summary entries under key-plus-date suffixes from an
        // earlier call stay in memory until they expire.
        CacheManager.remove(Collections.singletonList(key));
        if (queryMap.containsKey("isReal")) {
            // 实时数据
            localDataCache.put(key, value);
            // A failed JSON write returns null; compress turns that into an empty array, which
            // ends up stored as an empty result_tag.
            byte[] serializedValue = serializeDynamicObject(value);
            compressData(key, queryMap, serializedValue);
        } else {
            // 摘要模型
            serializeSummaryModel(value, key, queryMap);
        }
    }

    /**
     * Replaces any row with this exact cachekey by a new one that also records the start date, end
     * date and org from queryMap. starttime and endtime must be LocalDate values or null,
     * otherwise the casts throw.
     */
    private static void compressData(String key, Map<String, Object> queryMap, byte[] serializedValue) {
        byte[] compressedValue = compress(serializedValue);
        DeleteServiceHelper.delete("er_index_result", new QFilter[]{new QFilter("cachekey", "=", key)});
        MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType("er_index_result");
        // 将cacheData保存到数据库
        DynamicObject dynamicObject = new DynamicObject(billEntityType);
        dynamicObject.set("cachekey", key);
        dynamicObject.set("result_tag",
                compressedValue == null ? "" : Base64.getEncoder().encodeToString(compressedValue));
        dynamicObject.set("starttime", TripBoardsUtil.converLocalDataToDate((LocalDate)queryMap.get("starttime")));
        dynamicObject.set("endtime", TripBoardsUtil.converLocalDataToDate((LocalDate) queryMap.get("endtime")));
        dynamicObject.set("orgid", queryMap.get("orgid"));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Writes each date-range group as an int count followed by the Kryo list. It puts each group
     * in memory and in its own table row under key plus group key. Exceptions are logged rather
     * than thrown, so groups after a failing one are not stored.
     */
    private static <T> void serializeSummaryModel(T value, String key, Map<String, Object> queryMap) {
        Kryo kryo = kryoThreadLocal.get(); // 使用ThreadLocal中的Kryo对象
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             Output output = new Output(bos, 1024 * 1024 * 100)) {
            List<SummaryModel> summaryModels = (List<SummaryModel>) value;

            // 按起止日期分组
            Map<String, List<SummaryModel>> groupData = summaryModels.stream().collect(Collectors.groupingBy(obj -> {
                LocalDate localDate = TripBoardsUtil.convertDateToLocalDate(obj.getSummaryStart());
                LocalDate localEndDate = TripBoardsUtil.convertDateToLocalDate(obj.getSummaryEnd());
                int year = localDate.getYear();
                int monthValue = localDate.getMonthValue();
                int dayOfMonth = localDate.getDayOfMonth();
                // Date parts are not zero-padded: month 3, day 7 becomes "3-7" after the year. The
                // group key is the start date, "-", then the end date.
                String startKey = year + "-" + monthValue + "-" + dayOfMonth;
                int endYear = localEndDate.getYear();
                int endMonthValue = localEndDate.getMonthValue();
                int endDayOfMonth = localEndDate.getDayOfMonth();
                String endKey = endYear + "-" + endMonthValue + "-" + endDayOfMonth;
                return startKey + "-" + endKey;
            }));

            // 分组后逐组序列化
            for (Map.Entry<String, List<SummaryModel>> entry : groupData.entrySet()) {
                List<SummaryModel> models = entry.getValue();
                output.writeInt(models.size());
                kryo.writeObject(output, models); // 序列化当前元素
                // The flush moves Kryo's buffered bytes into bos; without it, toByteArray would
                // miss this group's data.
                output.flush();

                // The group key is appended with no separator, which removeResultCache's prefix
                // match depends on.
                String dbKey = key + entry.getKey();
                localDataCache.put(dbKey, models);
                
                // 压缩序列化后的数据
                compressData(dbKey, queryMap, bos.toByteArray());
                // Both buffers are reset so that the next group's row contains only that group's
                // bytes.
                output.reset();
                bos.reset();
            }
        } catch (Exception e) {
            logger.error("Error in serializing SummaryModel", e);
        }
    }


    /**
     * Reverses the per-group layout written by serializeSummaryModel. Any failure is logged and
     * returns an empty list.
     */
    private static List<SummaryModel> deserializeSummaryModel(byte[] bytes) {
        Kryo kryo = kryoThreadLocal.get(); // 使用ThreadLocal中的Kryo对象
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             Input input = new Input(bis)) {
            // The count is read to move past it. The presized list only supplies the ArrayList
            // class to readObject and is then replaced.
            int size = input.readInt();
            List<SummaryModel> summaryModels = new ArrayList<>(size);
            summaryModels = kryo.readObject(input, summaryModels.getClass());
            return summaryModels;
        } catch (Exception e) {
            logger.error("Error in deserializing object", e);
            return new ArrayList<>();
        }
    }

    /**
     * Uses Jackson JSON rather than Kryo, so real-time values need no registration. Failure
     * returns null.
     */
    private static <T> byte[] serializeDynamicObject(T obj) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            objectWriter.writeValue(bos, obj);

            return bos.toByteArray();
        } catch (Exception e) {
            logger.error("Error in serializing object", e);
            return null;
        }
    }

    /**
     * Failure returns null, which getLocalCacheData's put then rejects.
     */
    private static <T> T deserializeDynamicObject(byte[] bytes, Class<T> clazz) {
        try {
            return objectMapper.readValue(bytes, clazz);
        } catch (Exception e) {
            logger.error("Error in deserializing object", e);
            return null;
        }
    }

    /**
     * Clears only the in-memory cache and Redis; table rows are removed by removeResultCache.
     */
    public static void remove(List<String> cacheKeys) {
        localDataCache.invalidateAll(cacheKeys);
        // 清除redis内容
        getRedisCache().remove(cacheKeys.toArray(new String[0]));
    }

    public void removePageCache(List<String> cacheKeys) {
        for (String cacheKey : cacheKeys) {
            pageCache.remove(cacheKey);
        }
    }

    /**
     * The LIKE pattern key + "%" deletes the base row and every date-suffixed group row. Memory
     * and Redis are only cleared for the exact keys.
     */
    public static void removeResultCache(List<String> cacheKeys) {
        CacheManager.remove(cacheKeys);
        for (String cacheKey : cacheKeys) {
            DeleteServiceHelper.delete("er_index_result", new QFilter[]{new QFilter("cachekey", "like", cacheKey + "%")});
        }
    }

    /**
     * Redis bytes are gunzipped and read with Kryo as clazz, which must be registered. A miss
     * returns null, and so does a failure at any stage, since each step logs and returns null.
     */
    public static <T> T getSimpleDataCache(String key, Class<T> clazz) {
        byte[] compressedValue = getRedisCache().getByteValue(key);
        if (compressedValue != null) {
            byte[] decompressedValue = decompress(compressedValue);
            return deserialize(decompressedValue, clazz);
        }
        return null;
    }

    /**
     * The value is removed and then written compressed, with no expiry passed.
     */
    public static <T> void putSimpleDataCache(String key, T value) {
        getRedisCache().remove(key);
        byte[] serializedValue = serialize(value);
        byte[] compressedValue = compress(serializedValue);
        getRedisCache().put(key, compressedValue);
    }

    private static byte[] serialize(Object obj) {
        Kryo kryo = kryoThreadLocal.get(); // 使用ThreadLocal中的Kryo对象
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             Output output = new Output(bos)) {
            kryo.writeObject(output, obj);
            // Closing flushes the Output's buffer into bos before its bytes are taken.
            output.close();
            return bos.toByteArray();
        } catch (Exception e) {
            logger.error("Error in serializing object", e);
            return null;
        }
    }

    private static <T> T deserialize(byte[] bytes, Class<T> clazz) {
        Kryo kryo = kryoThreadLocal.get(); // 使用ThreadLocal中的Kryo对象
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
             Input input = new Input(bis)) {
            return kryo.readObject(input, clazz);
        } catch (Exception e) {
            logger.error("Error in deserializing object", e);
            return null;
        }
    }

    /**
     * Null input gives an empty array, which is not a gzip stream and cannot be decompressed.
     */
    private static byte[] compress(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
             GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(data);
            // Closing writes the gzip trailer before the bytes are read; without it the data is
            // truncated.
            gzip.close();
            return bos.toByteArray();
        } catch (IOException e) {
            logger.error("Error in compressing object", e);
            return null;
        }
    }

    private static byte[] decompress(byte[] compressedData) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData); GZIPInputStream gis = new GZIPInputStream(bis)) {
            return IOUtils.toByteArray(gis);
        } catch (IOException e) {
            logger.error("Error in decompressing object", e);
            return null;
        }
    }

    /**
     * Turns a cached list into SummaryModel objects. DynamicObject lists are mapped field by
     * field, and SummaryModel lists pass through. For non-lists, empty lists or other element
     * types, returnData comes back unchanged.
     */
    public static List<Object> typeCheckAndReturnData(Object localCacheData, List<Object> returnData) {
        if (localCacheData instanceof List<?>) {
            List<?> dataList = (List<?>) localCacheData;

            // 检查列表是否为空或第一个元素的类型
            if (!dataList.isEmpty() && dataList.get(0) instanceof DynamicObject) {
                // The parallel stream with toList keeps the order of the source list.
                List<DynamicObject> cacheData = (List<DynamicObject>) localCacheData;
                // 实体在此处，日期类型得根据实体类型区分
                DynamicObject data = (DynamicObject) dataList.get(0);

                // The date property is chosen from the first element only, with priority
                // checkindate, takeofftime, departtime, then usetime. An element that has both
                // takeofftime and departtime uses takeofftime.
                String props = data.containsProperty("checkindate") ? "checkindate" :
                        data.containsProperty("takeofftime") ? "takeofftime" :
                                data.containsProperty("departtime") ? "departtime" : "usetime";

                // 并行流水化处理
                returnData = cacheData.parallelStream()
                        .map(dynamicObject -> new SummaryModel(
                                dynamicObject.getBigDecimal("totalamount"),
                                dynamicObject.getString("expcommitdepnum"),
                                dynamicObject.getString("expcommitcomnum"),
                                dynamicObject.getDate(props)
                        ))
                        .collect(Collectors.toList());
            } else if (!dataList.isEmpty() && dataList.get(0) instanceof SummaryModel) {
                // 从本地缓存中获取的是SummaryModel对象
                returnData = (List<Object>) localCacheData;
            } else {
                // Only logged; the caller's returnData is returned unchanged.
                logger.error("Unexpected element type in list: " + (dataList.isEmpty() ? "empty list" : dataList.get(0).getClass().getName()));

            }
        }
        return returnData;
    }
}
