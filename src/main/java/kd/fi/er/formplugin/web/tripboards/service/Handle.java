package kd.fi.er.formplugin.web.tripboards.service;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * 责任链
 */
public interface Handle {
    /**
     * Links the next handler in the chain; getNext returns it so a caller can pass the request on.
     */
    void setNext(Handle next);

    /**
     * 处理请求
     *
     * @param currentList 当前数据集合
     * @param compareList 对比数据集合
     * @param pageCache   页面级缓存
     * @return 处理结果
     */
    Object handleRequest(List<SummaryModel> currentList, List<SummaryModel> compareList, IPageCache pageCache);

    Handle getNext();

    Map<String, Object> getRequestParam();
}
