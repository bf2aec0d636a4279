/*
 * Runs a data job on a background thread and publishes its result through a distributed cache. A
 * caller sets param, which must hold overFlag, resultKey and percentKey entries, plus the page
 * cache and flags. It then calls execute or executeAlgoX, each of which first writes overFlag as
 * false, schedules the work and returns. execute queries when isNeedDB is true, runs the data
 * through dataFilter and lets the subclass build the result in dataHandle; executeAlgoX runs the
 * calcByAlgoX hook instead. dataCachePut stores whatever getDataResult holds, then sets overFlag
 * to true and the percent entry to 100.
 */
package kd.fi.er.formplugin.web.tripboards.template;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;

/**
 * Subclasses supply the cache keys, the query, the filter and the result building. dataResult
 * stays null unless a subclass sets a default, and its current value is what gets published when
 * the work fails.
 */
public abstract class ProcessHandleTemplate {

    private static final Log logger = LogFactory.getLog(ProcessHandleTemplate.class);


    private boolean orgFilter = Boolean.FALSE;
    private Map<String, Object> param;
    private Object dataResult;
    private Boolean needYoY;
    private Boolean needCache = Boolean.TRUE;
    /**
     * When true, execute still queries and filters but neither builds nor caches a result.
     */
    private Boolean zipper = Boolean.FALSE;
    private IPageCache pageCache;

    public IPageCache getPageCache() {
        return pageCache;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Boolean getZipper() {
        return zipper;
    }

    public void setZipper(Boolean zipper) {
        this.zipper = zipper;
    }

    /**
     * 执行逻辑
     */
    public void execute() throws Exception {
        try {
            // Captured on the calling thread so that queryData receives the caller's request
            // context inside the task.
            RequestContext context = RequestContext.get();
            // Marks the job as running before any work is scheduled; a null param or a missing
            // overFlag key throws here, before the task exists.
            CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(Boolean.FALSE));
            ThreadService.execute(() -> {
                try {
                    Object data = isNeedDB() ? queryData(context) : new Object();
                    Object filteredData = filterData(data);
                    // Only when zipper is false is the filtered data handed to dataHandle and the
                    // result published.
                    if (!getZipper()) {
                        dataHandle(filteredData);
                        dataCachePut(getDataResult(), getParam());
                    }
                } catch (Exception e) {
                    // A failure inside the task still publishes the current dataResult, so
                    // overFlag ends as true instead of staying false.
                    handleAsyncException(e);
                }
            }, TaskType.ER_INVOICE_TASK, RequestContext.get());
        } catch (Exception ex) {
            // Reached only for failures on the calling thread up to scheduling; it publishes the
            // current result and then rethrows the exception wrapped.
            dataCachePut(getDataResult(), getParam());
            logger.error("DataProcessHandle.execute: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    /**
     * 执行逻辑
     */
    public void executeAlgoX() throws Exception {
        try {
            CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(Boolean.FALSE));
            ThreadService.execute(() -> {
                // 执行AlgoX处理
                calcByAlgoX();
                // Publishes whatever dataResult holds after the hook; the base calcByAlgoX does
                // nothing, leaving the subclass's default.
                dataCachePut(getDataResult(), getParam());
            }, TaskType.ER_INVOICE_TASK, RequestContext.get());
        } catch (Exception ex) {
            dataCachePut(getDataResult(), getParam());
            logger.error("DataProcessHandle.executeAlgoX: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public Object getDataResult() {
        return dataResult;
    }

    public void setDataResult(Object dataResult) {
        this.dataResult = dataResult;
    }

    public Boolean getNeedYoY() {
        return needYoY;
    }

    public void setNeedYoY(Boolean needYoY) {
        this.needYoY = needYoY;
    }

    public boolean isOrgFilter() {
        return orgFilter;
    }

    public void setOrgFilter(boolean orgFilter) {
        this.orgFilter = orgFilter;
    }

    public Boolean getNeedCache() {
        return needCache;
    }

    public void setNeedCache(Boolean needCache) {
        this.needCache = needCache;
    }


    /**
     * 加锁后将结果数据写入缓存
     *
     * @param resultData 结果数据
     * @param param      参数，包括缓存标识
     */
    protected void dataCachePut(Object resultData, Map<String, Object> param) {
        // The lock name is the current user id followed by getCacheKey, so writes for the same key
        // by the same user are serialized; try-with-resources releases the lock.
        try (DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + getCacheKey())) {
            // 尝试获取锁
            boolean isLock = dLock.tryLock(30000);
            if (isLock) {
                getPageCache().put(param.get("resultKey").toString(), "resultKey");
                CacheManager.putSimpleDataCache(param.get("resultKey").toString(), JSONUtils.toString(resultData));
                if (StringUtils.isNotEmpty(getResultKey())) {
                    // 多个指标存缓存
                    CacheManager.putSimpleDataCache(getResultKey(), JSONUtils.toString(resultData));
                }
                // overFlag becomes true only after the result entries are stored.
                CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(Boolean.TRUE));
                getPageCache().put(param.get("percentKey").toString(), "100");
            }

        } catch (Exception ex) {
            // 异常取不到锁, 处理异步;
            logger.error("dataCachePut async try lock error:", ex);
            // Without the lock, the result is still written but the page-cache marker is skipped;
            // overFlag and the 100 percent entry are set regardless of whether serialization
            // failed.
            try {
                CacheManager.putSimpleDataCache(param.get("resultKey").toString(), JSONUtils.toString(resultData));
                if (StringUtils.isNotEmpty(getResultKey())) {
                    // 多个指标存缓存
                    CacheManager.putSimpleDataCache(getResultKey(), JSONUtils.toString(resultData));
                }
            } catch (IOException e) {
                logger.error("JSONUtils.toString error", e);
            }
            CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(Boolean.TRUE));
            getPageCache().put(param.get("percentKey").toString(), "100");
        }
    }

    private void handleAsyncException(Throwable ex) {
        dataCachePut(getDataResult(), getParam());
        logger.error("handleAsyncException async error: ", ex);
    }

    private Object filterData(Object data ) {
        Object filterData = dataFilter(data);
        // A null from dataFilter means keep the unfiltered data.
        filterData = (filterData == null) ? data : filterData;
        return filterData;
    }

    protected abstract String getResultKey();

    protected abstract Object dataFilter(Object data);

    protected abstract String getCacheKey();

    protected abstract void dataHandle(Object data);

    protected abstract Object queryData(RequestContext context);

    protected abstract QFilter[] getFilters(Map<String, Object> map);

    protected abstract String getFormId();

    protected abstract String getSelectProps();

    protected abstract Boolean isNeedDB();

    /**
     * 获取查询结果
     *  AlgoX使用代码
     */
    protected void calcByAlgoX() { }

}
