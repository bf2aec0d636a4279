/*
 * Gets an access token for the travel supplier's API and caches it. getLoginToken first looks in
 * the distributed cache under a per-tenant key; on a miss it reads the supplier's app key and
 * secret, posts them to the configured token URL and keeps the returned token for one hour.
 * getCacheToken simply delegates to getLoginToken. getFieldMappingCacheToken puts an
 * application-cache lookup under a fixed key in front of the same login.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号同步逻辑
 *
 */
public class TravelNoOneSync {
    private static final Log logger = LogFactory.getLog(TravelNoOneSync.class);

    /**
     * 获取Toke缓存
     * @return
     */
    public static String getCacheToken(String key){
        // The key argument is not used, so every caller gets the tenant-wide token from
        // getLoginToken.
        return getLoginToken();
    }


    /**
     * 字段映射使用的token，先取应用缓存，没有则登录获取并放入缓存
     * @return
     */
    public static String getFieldMappingCacheToken(Map<String, Object> srcDto, TripSyncLogParam tripSyncLogParam){
        // Checks the application cache before the distributed cache. A null, empty or
        // whitespace-only value counts as a miss and triggers a login, whose result is then
        // written back under the same key.
        String cacheToken = ErCommonUtils.getKeyValueFromAppCache("TTripFieldMappingCacheToken",String.class);
        if(StringUtils.isBlank(cacheToken)){
            cacheToken = getLoginToken();
            ErCommonUtils.putKeyValueToAppCache("TTripFieldMappingCacheToken", cacheToken);
        }
        return cacheToken;
    }


    public static String getLoginToken() {
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // The tenant id is appended to the key, so each tenant caches and reuses its own token.
        String access_token = (String) distributeSessionlessCache.get("TravelNoOne_Access_Token" + RequestContext.get().getTenantId());
        if(StringUtils.isNotEmpty(access_token)){
            //不为空直接返回
            return access_token;
        }

        String token = null;
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        // Returns null without sending a request when the supplier record is missing or lacks
        // either credential. Nothing is cached, so the next call checks again.
        if (supplierMap ==null || supplierMap.size() < 1 || supplierMap.get("appkey") == null || supplierMap.get("appsecurity") == null) {
            return token;
        }
        String tokenUrl = TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey");
        // With no token URL configured, null is returned the same way.
        if(StringUtils.isBlank(tokenUrl)){
            return token;
        }
        JSONObject postJson = new JSONObject();
        postJson.put("appid", supplierMap.get("appkey"));
        postJson.put("appsecret", supplierMap.get("appsecurity"));

        JSONObject postDataJson = new JSONObject();
        postDataJson.put("data", postJson);
        // The request id is the current time down to milliseconds as 17 digits, so calls made in
        // different milliseconds get different ids.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        postDataJson.put("requestid", datestr);
        postDataJson.put("version","0.0.1");
        try {
            String result = HttpRetryServiceHelper.PostData(tokenUrl, postDataJson.toJSONString());
            JSONObject jsonObject = JSONObject.parseObject(result);
            // A token is read only when errmsg is the server's fixed success text, whatever the user's language.
            if (jsonObject != null && "成功".equals(jsonObject.getString("errmsg"))) {
                JSONObject data = (JSONObject) jsonObject.get("data");
                // On a success reply, the data object is read directly and assumed to be present.
                token = data.getString("access_token");
            }
        } catch (KDBizException e) {
            logger.info("差旅壹号获取token 请求异常：{}",e.getMessage());
        }finally {
            // The token is cached only when it is non-empty. A failed attempt leaves the cache
            // empty, so the next call tries to log in again rather than reusing a bad value.
            if(StringUtils.isNotEmpty(token)){
                //请求成功才加入缓存  缓存默认一小时
                distributeSessionlessCache.put("TravelNoOne_Access_Token" + RequestContext.get().getTenantId(),token, 3600*1000, TimeUnit.MILLISECONDS);
            }
        }

        return token;
    }

}
