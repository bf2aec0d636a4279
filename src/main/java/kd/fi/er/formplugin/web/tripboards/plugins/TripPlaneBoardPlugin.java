/*
 * Drives an air-ticket dashboard form that loads nine indicators one after another, each tracked
 * by its own progress bar. Opening the form or clicking the query button clears the user's cached
 * data, hides the content panels, shows the progress panels, starts the plane-expense processing
 * unit and its bar, and disables the query button. Each progress callback goes to
 * handleProgressBarEvent, which polls a cached percent for that indicator. Once the indicator is
 * complete and its result is present, the handler stops the bar, launches the next unit, starts
 * the next bar, swaps the progress panel for the content panel, renders the result and clears that
 * indicator's cache entries. The last step (department rank) re-enables the query button and
 * removes every cache key for the user, while the page cache keeps per-scope expense data and
 * full-ticket data so field changes can redraw charts without a new query.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;

/**
 * 机票看板表单插件
 *
 */
public class TripPlaneBoardPlugin extends TripFinanceBoardPlugin {

    private static final Log logger = LogFactory.getLog(TripPlaneBoardPlugin.class);

    /**
     * Progress bar keys in the same order as the loading chain in handleProgressBarEvent; the
     * switch cases must use these exact strings, including "p_bookinadvanced_progress" and
     * "p_deptrank_progresbar", or a bar's callbacks reach no handler.
     */
    private static final String[] PLANE_BOARD_PROGRESS_BAR_KEY = {"p_expense_progressbar","p_reversal_progressbar","p_amount_progressbar","p_takeofftime_progressbar",
            "p_avediscount_progressbar","p_bookinadvanced_progress","p_popular_air_progressbar","p_fullticket_progressbar","p_deptrank_progresbar"};

    /**
     * Percent cache keys, each at the same position as its bar in PLANE_BOARD_PROGRESS_BAR_KEY;
     * commonQuery resets them through setOriginPercent before each query, and the handlers read
     * progress under the user prefix plus one of these keys.
     */
    private static final String[] PLANE_BOARD_PROGRESS_PERCENT_KEY = {"trip_plane_expense_percent","trip_plane_reversal_percent","trip_plane_amount_percent","trip_plane_takeofftime_percent",
            "trip_plane_discount_percent","trip_plane_bookinadvanced_percent","trip_plane_popular_air_percent","trip_plane_fullticket_percent","trip_plane_deptrank_percent"};

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first; this class only adds the toolbar, the nine
        // progress bars and the two listboxes.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // Each bar is null-checked, so a layout without one of these bars still opens, but that
        // indicator's chain step would then never fire.
        for (String key : PLANE_BOARD_PROGRESS_BAR_KEY) {
            ProgressBar bar = this.getView().getControl(key);
            if (bar != null) {
                bar.addProgressListener(this);
            }
        }
        // Both listboxes report to listboxClick, which toggles between alternative panels inside
        // the refund/change area and the department-rank area.
        Listbox listboxRefund = this.getControl("listbox_refund");
        if (listboxRefund != null) {
            listboxRefund.addListboxClickListener(this);
        }
        Listbox listDeptRank = this.getControl("listbox_deptrank");
        if (listDeptRank != null) {
            listDeptRank.addListboxClickListener(this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The key is the user id plus a fixed suffix, e.g. user 1001 gives
        // "1001_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY"; beforeItemClick removes the same key
        // before each new query.
        String userId = RequestContext.get().getCurrUserId() + "";
        CacheManager.removeResultCache(Collections.singletonList(userId + "_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY"));
    }


    /**
     * 初始化数据控件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The refund line and the two alternative department panels start hidden, because the
        // change trend and the refund/change-rate panel are what the listboxes show by default.
        IFormView view = this.getView();
        // 隐藏退票内容
        setViewVisibility(false, "p_refund_flex", "p_refund_line","p_dept_avediscount_custom","p_dept_bookinadvan_custom");
        // 隐藏进度条
        setViewVisibility(false, "p_expexpense_flex", "p_reversal_progress_flex", "p_amount_progressbar_flex",
                "p_takeofftime_pro_flex", "p_avediscount_pro_flex","p_bookinadvanced_pro_flex",
                "p_popular_air_pro_flex","p_fullticket_pro_flex", "p_deptrank_pro_flex");

        // Organization and period come from the opener's custom parameters and are written into
        // the model before commonQuery, so the first processing unit reads them from the model.
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = this.getModel();
        model.setValue("org",formShowParameter.getCustomParam("rootOrg"));
        model.setValue("dataperiod_startdate",formShowParameter.getCustomParam("dataperiod_startdate"));
        model.setValue("dataperiod_enddate",formShowParameter.getCustomParam("dataperiod_enddate"));
        //限制时间控件的最大可选日期
        LocalDate now = LocalDate.now();
        // Both period ends are capped at today, so neither date can be set in the future.
        DateEdit tripDate = this.getControl("dataperiod_enddate");
        tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        DateEdit startDate = this.getControl("dataperiod_startdate");
        startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        // 给自定义按钮赋值

        // 改签
        ListboxItem changeTrend = new ListboxItem("changetrendbtn", ResManager.loadKDString("改签趋势", "TripBoard_18", "fi-er-business"));
        // 退票
        ListboxItem refundTrend = new ListboxItem("refundtrendbtn", ResManager.loadKDString("退票趋势", "TripBoard_19", "fi-er-business"));


        // 退改签率
        ListboxItem refundAndChangeRate = new ListboxItem("refundandchangebtn", ResManager.loadKDString("退改签率", "TripBoard_20", "fi-er-business"));
        //平均折扣
        ListboxItem averageDiscount = new ListboxItem("averagediscountbtn", ResManager.loadKDString("平均折扣", "TripBoard_21", "fi-er-business"));
        // 提前预订
        ListboxItem bookInAdvance = new ListboxItem("bookinadvancebtn", ResManager.loadKDString("提前预订", "TripBoard_22", "fi-er-business"));


        // The item ids given here are the ones listboxClick matches; listbox_refund switches
        // between the change and refund trends, listbox_deptrank among three department views.
        List<ListboxItem> listboxItems = new ArrayList<>(16);
        listboxItems.add(changeTrend);
        listboxItems.add(refundTrend);

        List<ListboxItem> listBoxDeptRankItems = new ArrayList<>(16);
        listBoxDeptRankItems.add(refundAndChangeRate);
        listBoxDeptRankItems.add(averageDiscount);
        listBoxDeptRankItems.add(bookInAdvance);

        Listbox listboxRefund = this.getControl("listbox_refund");
        listboxRefund.addItems(listboxItems);
        Listbox listBoxDeptRank = this.getControl("listbox_deptrank");
        listBoxDeptRank.addItems(listBoxDeptRankItems);

        // The cache is cleared before the first query, and commonQuery is called directly with the
        // query button key, so the button is disabled exactly as after a manual click.
        long currUserId = RequestContext.get().getCurrUserId();
        // 查询之前先清除数据
        clearUserCache(currUserId);
        // 查询
        commonQuery("querytripplanedata");
    }

    /**
     * 字段变化监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        // 差标
        if ("orgchange".equals(name)) {
            // Only the first entry of the change set is used; a null new value leaves the chart as
            // it is.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();

            // The orgchange value itself is the page-cache key; handlePlaneExpense stores "dept",
            // "company" and "all" there, so choosing "company" redraws p_expense_bar with the
            // company-scope data. A blank entry, for example before the expense indicator has
            // finished, redraws nothing.
            String chartJson = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(chartJson)) {
                return ;
            }
            JSONObject dataJson = JSONObject.parseObject(chartJson);
            commandDeal("p_expense_bar", dataJson);
            // Returning here keeps the discountchange branch from being checked for an orgchange
            // event.
            return;
        }

        // 折扣
        if ("discountchange".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();

            // The discountchange value is likewise used as the page-cache key; a blank entry
            // leaves the full-ticket control unchanged.
            String fullTicketJson = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(fullTicketJson)) {
                return ;
            }
            // 数组
            JSONArray dataJson = JSONObject.parseArray(fullTicketJson);
            CustomControl customControl = this.getControl("p_fullticket_custom");
            if (customControl != null) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("data", dataJson);
                customControl.setData(map);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        String itemKey = evt.getItemKey();
        // Before the query runs, any queue left from an earlier run is cleared and the separate
        // plane index cache is removed; the event and model are then passed to otherValidate
        // before itemClick starts the query.
        if ("querytripplanedata".equals(itemKey)) {
            long currUserId = RequestContext.get().getCurrUserId();
            // 查询之先清理是否已经存在的队列在取数据
            queryBeforeClearCache(currUserId);
            String userId = RequestContext.get().getCurrUserId() + "";
            CacheManager.removeResultCache(Collections.singletonList(userId + "_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY"));
            otherValidate(evt, model);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the query button starts loading; other toolbar items do nothing in this class.
        if ("querytripplanedata".equals(itemKey)) {
            commonQuery(itemKey);
        }
    }

    /**
     * 执行查询操作
     */
    private void commonQuery(String itemKey) {
        // 清理掉需要清理的内容
        clearChartData(Arrays.asList("p_amount_line", "p_takeofftime_line", "p_averagediscount_line"));
        // 展示进度条
        setViewVisibility(true, "p_expexpense_flex", "p_reversal_progress_flex", "p_amount_progressbar_flex",
                "p_takeofftime_pro_flex", "p_avediscount_pro_flex","p_bookinadvanced_pro_flex",
                "p_popular_air_pro_flex","p_fullticket_pro_flex", "p_deptrank_pro_flex");
        // 隐藏主要内容
        setViewVisibility(false, "p_expense_bar_flex", "p_refund_change_line_flex", "p_change_flex", "p_refund_flex",
                "p_amount_line_flex", "p_takeofftime_line_flex", "p_avdiscount_line_flex",
                "p_bookinadvanced_bar_flex","p_booinadvaced_days_flex","p_popularair_flex",
                "p_fullticket_flex","p_deptrank_flex");
        // 初始化指标
        setOriginPercent(PLANE_BOARD_PROGRESS_PERCENT_KEY);
        // 启动进度条
        this.startProgressBar("p_expense_progressbar");
        // 执行查询

        try {
            // Launches the first unit; its bar was started just before, so its callbacks reach
            // handlePlaneExpense, which starts the rest of the chain. A failure here is logged,
            // and the method still goes on to disable the query button.
            DataProcessUtils.processingUnit(this.getModel(), "PLANE_EXPENSE", this.getPageCache());
        }
        catch (Exception e) {
            logger.error("机票看板 机票费用指标查询失败:", e);
        }

        // 设置查询不可用
        this.getView().setEnable(false, itemKey);

    }

    /**
     * 进度条百分比变化时触发的回调
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 获取进度条
        ProgressBar bar = (ProgressBar)progressEvent.getSource();
        // The bar's key picks the handler case in handleProgressBarEvent.
        String barKey = bar.getKey();
        try {
            // Handler exceptions are caught here and not rethrown to the framework.
            handleProgressBarEvent(barKey, progressEvent);
        } catch (Exception ex) {
            logger.error("指标回调报错:", ex);
            // On any handler error the bar is stopped, so it no longer fires callbacks. An error
            // thrown before the next bar is started ends the chain there, and the query button is
            // enabled again.
            stopProgress(progressEvent, bar);
            this.getView().setEnable(Boolean.TRUE, "querytripplanedata");
        }

    }


    /**
     * 处理相应的进度条显示
     *
     * @param barKey 进度条的key
     * @param progressEvent 回调事件
     */
    @Override
    protected void handleProgressBarEvent(String barKey, ProgressEvent progressEvent) throws Exception {
        // All of a user's percent and result keys share this prefix, e.g. "1001_" gives
        // "1001_trip_plane_amount_result", which lets the final step find them by prefix.
        String cachePrefix = RequestContext.get().getCurrUserId() + "_";
        // Each case passes, in order: the next processing unit, the result and percent keys, the
        // progress panel to hide, the content panel to show, the control to fill, and the next bar
        // to start, so every completed indicator triggers the next one.
        switch (barKey) {
            // 机票费用
            case "p_expense_progressbar": {
                // Plane expense has its own handler because its result is split by scope and kept
                // in the page cache for orgchange.
                handlePlaneExpense("PLANE_REVERSAL", progressEvent, cachePrefix, "trip_plane_expense_plane_result", "trip_plane_expense_percent", "p_expexpense_flex", "p_expense_bar_flex", "p_expense_bar", "p_reversal_progressbar");
            }
            break;
            // 改签、退票
            case "p_reversal_progressbar": {
                handleChartAndFlex("PLANE_AMOUNT", progressEvent, cachePrefix, "trip_plane_reversal_result", "trip_plane_reversal_percent", "p_reversal_progress_flex", "p_refund_change_line_flex", "p_refund_line", "p_amount_progressbar");
            }
            break;
            // 客单价
            case "p_amount_progressbar": {
                // Amount, takeoff time and average discount use the inherited handleChartProgress,
                // with the same argument layout as the other cases.
                handleChartProgress("PLANE_TAKEOFFTIME", progressEvent, cachePrefix, "trip_plane_amount_result", "trip_plane_amount_percent", "p_amount_progressbar_flex", "p_amount_line_flex", "p_amount_line", "p_takeofftime_progressbar");
            }
            break;
            // 起飞时长
            case "p_takeofftime_progressbar": {
                handleChartProgress("PLANE_AVERAGE_DISCOUNT", progressEvent, cachePrefix, "trip_plane_takeofftime_result", "trip_plane_takeofftime_percent", "p_takeofftime_pro_flex", "p_takeofftime_line_flex", "p_takeofftime_line", "p_avediscount_progressbar");
            }
            break;
            // 平均折扣
            case "p_avediscount_progressbar": {
                handleChartProgress("PLANE_BOOKINADVANCED", progressEvent, cachePrefix, "trip_plane_discount_result", "trip_plane_discount_percent", "p_avediscount_pro_flex", "p_avdiscount_line_flex", "p_averagediscount_line", "p_bookinadvanced_progress");
            }
            break;
            // 提前预订
            case "p_bookinadvanced_progress": {
                handleChartAndFlex("PLANE_POPULAR_AIR", progressEvent, cachePrefix, "trip_plane_bookinadvanced_result", "trip_plane_bookinadvanced_percent", "p_bookinadvanced_pro_flex", "p_bookinadvanced_bar_flex", "p_bookinadvanced_bar", "p_popular_air_progressbar");
            }
            break;
            // 热门航线
            case "p_popular_air_progressbar": {
                handleCustom("PLANE_FULL_TICKET", progressEvent, cachePrefix, "trip_plane_popularair_result", "trip_plane_popular_air_percent", "p_popular_air_pro_flex", "p_popularair_flex", "p_popularair_custom", "p_fullticket_progressbar");
            }
            break;
            // 整票率
            case "p_fullticket_progressbar": {
                handleCustom("PLANE_DEPT_RANK", progressEvent, cachePrefix, "trip_plane_fullticket_result", "trip_plane_fullticket_percent", "p_fullticket_pro_flex", "p_fullticket_flex", "p_fullticket_custom", "p_deptrank_progresbar");
            }
            break;
            // 部门排行
            case "p_deptrank_progresbar": {
                // 当最后一个指标加载完成时需要清除掉用户的所有缓存（进度在 handleCustom 中清除，先读取）
                String taskPercent = getTaskPercent(cachePrefix, "trip_plane_deptrank_percent");
                // Empty next-unit and next-bar keys send handleCustom into its final branch, which
                // fills the department panels and re-enables the query button.
                handleCustom("", progressEvent, cachePrefix, "trip_plane_deptrank_result", "trip_plane_deptrank_percent", "p_deptrank_pro_flex", "p_deptrank_flex", "p_dept_retreat_custom", "");
                // Cleanup runs only when this last indicator reports complete; otherwise the bar
                // keeps firing and the check repeats on the next callback.
                if (isComplete(taskPercent)) {
                    // 清除掉该用户的所有缓存数据
                    Set<String> keySet = new HashSet<>(CacheManager.getRedisCache().getKeysWithPrefix(cachePrefix));
                    String userId = RequestContext.get().getCurrUserId() + "";
                    List<String> needRemoveCacheKeys = new ArrayList<>(16);
                    IPageCache pageCache = this.getPageCache();
                    for (String key : keySet) {
                        // With prefix "1001_", a key such as "1001_trip_plane_fullticket_percent"
                        // contains "1001" and is removed from both caches.
                        if (key.contains(userId)) {
                            needRemoveCacheKeys.add(key);
                            pageCache.remove(key);
                        }
                    }
                    // 清理掉该用户相关的缓存数据
                    CacheManager.remove(needRemoveCacheKeys);
                }
            }
            break;
        }
    }

    /**
     * 处理机票总费用
     *
     * @param nextExecuteKey      下一个执行任务的key
     * @param progressEvent       进度条事件信息
     * @param cachePrefix         缓存前缀
     * @param resultKey           业务结果key
     * @param percentKey          进度条百分比key
     * @param hideFlexKey         隐藏flex容器key
     * @param showFlexKey         显示flex容器key
     * @param controlKey          界面控件key
     * @param startProgressBarKey 下一个任务执行的进度条key
     */
    private void handlePlaneExpense(String nextExecuteKey, ProgressEvent progressEvent,
                                    String cachePrefix, String resultKey, String percentKey,
                                    String hideFlexKey, String showFlexKey, String controlKey,
                                    String startProgressBarKey)
            throws Exception {
        // 更新进度条
        String taskPercent = getTaskPercent(cachePrefix, percentKey);
        // The bar is updated on every callback; everything after this runs only on the callback
        // that finds the indicator finished.
        updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = getPageCache();
        // Both conditions must hold: a complete percent without the result key in the page cache
        // does nothing, so the next callback checks again.
        if (isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            // 停止进度条
            ProgressBar bar = (ProgressBar)progressEvent.getSource();
            // The bar is stopped before the next unit starts, so this indicator cannot run its
            // completion step twice.
            stopProgress(progressEvent, bar);
            // 查询
            DataProcessUtils.processingUnit(this.getModel(), nextExecuteKey, pageCache);
            // A blank bar key launches the next unit without starting a bar to follow it.
            if (StringUtils.isNotBlank(startProgressBarKey)) {
                startProgressBar(startProgressBarKey);
            }
            // 显示内容,只显示当前的指标
            setViewVisibility(Boolean.FALSE, hideFlexKey);
            setViewVisibility(Boolean.TRUE, showFlexKey);
            // 处理结果
            Map<String, Object> map = JSONObject.parseObject(CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class), Map.class);
            // 将数据放入缓存
            pageCache.put("dept", JSONObject.toJSONString(map.get("dept")));
            // All three scopes stay in the page cache, so orgchange can redraw p_expense_bar after
            // the shared-cache result is cleared below.
            pageCache.put("company", JSONObject.toJSONString(map.get("company")));
            pageCache.put("all", JSONObject.toJSONString(map.get("all")));
            // 清除缓存数据
            clearCache(cachePrefix, resultKey);
            // The result and percent are removed so the next query starts from nothing. The parsed
            // map is still held locally, and the chart then uses the sub-map whose key equals the
            // current orgchange value, e.g. "dept".
            clearCache(cachePrefix, percentKey);
            // 按照差标显示
            commandDeal(controlKey, (Map<String, Object>)map.get(this.getModel().getValue("orgchange")));
        }
    }

    /**
     * 处理自定义控件的进度条
     *
     * @param nextExecuteKey 下一个执行任务的key
     * @param progressEvent 进度条事件信息
     * @param cachePrefix 缓存前缀
     * @param resultKey 业务结果key
     * @param percentKey 进度条百分比key
     * @param hideFlexKey 隐藏flex容器key
     * @param showFlexKey 显示flex容器key
     * @param controlKey 界面控件key
     * @param startProgressBarKey 下一个任务执行的进度条key
     */
    private void handleCustom(String nextExecuteKey, ProgressEvent progressEvent,
                              String cachePrefix, String resultKey, String percentKey,
                              String hideFlexKey, String showFlexKey, String controlKey,
                              String startProgressBarKey)
            throws Exception {
        // 更新进度条
        String taskPercent = getTaskPercent(cachePrefix, percentKey);
        updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = getPageCache();
        // Same completion test as handlePlaneExpense: the result is read only when the percent is
        // complete and the result key is in the page cache.
        if (isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            // 停止进度条
            ProgressBar bar = (ProgressBar)progressEvent.getSource();
            stopProgress(progressEvent, bar);
            // 执行下一个任务
            IFormView view = getView();
            // A blank next-unit key marks the last indicator, department rank; only that path
            // fills the department panels and re-enables the query button.
            if (StringUtils.isNotBlank(nextExecuteKey)) {
                // 查询
                DataProcessUtils.processingUnit(this.getModel(), nextExecuteKey, pageCache);
                if (StringUtils.isNotBlank(startProgressBarKey)) {
                    startProgressBar(startProgressBarKey);
                }
            }
            else {
                // 设置部门平均折扣和提前预订的数据
                CustomControl discountCustom = view.getControl("p_dept_avediscount_custom");
                // Both alternative department panels get the same department-rank result;
                // listboxClick then decides which of the three department panels is visible.
                if (discountCustom != null){
                    discountCustom.setData(JSONObject.parseObject(CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class), Map.class));
                }
                CustomControl bookInAdvancedDayCustom = view.getControl("p_dept_bookinadvan_custom");
                if (bookInAdvancedDayCustom != null){
                    bookInAdvancedDayCustom.setData(JSONObject.parseObject(CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class), Map.class));
                }
                // 任务完成后设置查询可用
                view.setEnable(Boolean.TRUE, "querytripplanedata");
            }
            // 处理结果
            // 显示内容,只显示当前的指标
            setViewVisibility(Boolean.FALSE, hideFlexKey);
            setViewVisibility(Boolean.TRUE, showFlexKey);

            // The full-ticket control is filled from the page-cache entry keyed by the current
            // discountchange value, wrapped under "data" as in propertyChanged. Every other
            // control gets the cached result parsed as a JSON object.
            if ("p_fullticket_custom".equals(controlKey)) {
                CustomControl customControl = view.getControl(controlKey);
                Map<String, Object> map = new HashMap<>(4);
                map.put("data", JSONObject.parseArray(pageCache.get(this.getModel().getValue("discountchange").toString())));
                customControl.setData(map);
            }
            else {
                CustomControl customControl = view.getControl(controlKey);
                customControl.setData(JSONObject.parseObject(CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class)));
            }
            // 清除缓存数据
            clearCache(cachePrefix, resultKey);
            clearCache(cachePrefix, percentKey);
        }
    }

    /**
     * 处理携带图表和flex容器的进度条事件
     *
     * @param nextExecuteKey      下一个执行任务的key
     * @param progressEvent       进度条事件信息
     * @param cachePrefix         缓存前缀
     * @param resultKey           业务结果key
     * @param percentKey          进度条百分比key
     * @param hideFlexKey         隐藏flex容器key
     * @param showFlexKey         显示flex容器key
     * @param controlKey          界面控件key
     * @param startProgressBarKey 下一个任务执行的进度条key
     */
    protected void handleChartAndFlex(String nextExecuteKey, ProgressEvent progressEvent,
                                      String cachePrefix, String resultKey, String percentKey,
                                      String hideFlexKey, String showFlexKey, String controlKey,
                                      String startProgressBarKey)
            throws Exception {
        // 更新进度条
        String taskPercent = getTaskPercent(cachePrefix, percentKey);
        updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = getPageCache();
        if (isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            // 停止进度条
            ProgressBar bar = (ProgressBar)progressEvent.getSource();
            stopProgress(progressEvent, bar);
            // Used for the refund/change and book-in-advance indicators; each passes a next unit,
            // so the chain continues from both.
            if (StringUtils.isNotBlank(nextExecuteKey)) {
                // 查询
                DataProcessUtils.processingUnit(this.getModel(), nextExecuteKey, pageCache);
                if (StringUtils.isNotBlank(startProgressBarKey)) {
                    startProgressBar(startProgressBarKey);
                }
            }
            // 显示内容,只显示当前的指标
            setViewVisibility(Boolean.FALSE, hideFlexKey);
            setViewVisibility(Boolean.TRUE, showFlexKey);
            // 处理结果
            Map<String, Object> data = JSONObject.parseObject(CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class), Map.class);
            // Without a cached result the rendering is skipped, but the result and percent keys
            // below are still cleared.
            if (data != null) {
                // 处理flex容器
                dealResult((Map<String, Object>)data.get("flexData"));
                // 处理图表
                commandDeal(controlKey, (Map<String, Object>)data.get("command"));
                // 处理改签
                if (data.containsKey("commandChange")) {
                    // Only the refund/change result carries "commandChange". Its main chart goes
                    // into controlKey, then the refund chart and panel are hidden and the change
                    // line is shown, matching the first refund listbox item.
                    setViewVisibility(Boolean.FALSE, controlKey, "p_refund_flex");
                    setViewVisibility(Boolean.TRUE, "p_change_line", "p_change_flex");
                    commandDeal("p_change_line", (Map<String, Object>)data.get("commandChange"));
                }
                else {
                    // The book-in-advance result has no change chart, so this path also reveals
                    // the booking-days panel.
                    setViewVisibility(Boolean.TRUE, "p_booinadvaced_days_flex");
                }
            }
            // 清除缓存数据
            clearCache(cachePrefix, resultKey);
            clearCache(cachePrefix, percentKey);
        }
    }

    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Item ids are compared case-insensitively against the ids set in afterCreateNewData; an
        // unknown id changes nothing.
        String itemId = listboxEvent.getItemId();
        // 改签数量趋势
        if ("changetrendbtn".equalsIgnoreCase(itemId)) {
            // The change and refund trends share one area, so each choice hides the other's panel
            // and line.
            setViewVisibility(Boolean.FALSE, "p_refund_flex", "p_refund_line");
            setViewVisibility(Boolean.TRUE, "p_change_flex", "p_change_line");
        }
        // 退票数量趋势
        else if ("refundtrendbtn".equalsIgnoreCase(itemId)) {
            setViewVisibility(Boolean.FALSE, "p_change_flex", "p_change_line");
            setViewVisibility(Boolean.TRUE, "p_refund_flex", "p_refund_line");
        }
        // 退改签率
        else if ("refundandchangebtn".equalsIgnoreCase(itemId)) {
            // The three department views share one area; each choice hides the other two and shows
            // its own.
            setViewVisibility(Boolean.FALSE, "p_dept_avediscount_custom","p_dept_bookinadvan_custom");
            setViewVisibility(Boolean.TRUE, "p_dept_retreat_custom");
        }
        // 平均折扣
        else if ("averagediscountbtn".equalsIgnoreCase(itemId)) {
            setViewVisibility(Boolean.FALSE, "p_dept_retreat_custom","p_dept_bookinadvan_custom");
            setViewVisibility(Boolean.TRUE, "p_dept_avediscount_custom");
        }
        //提前预订
        else if ("bookinadvancebtn".equalsIgnoreCase(itemId)) {
            setViewVisibility(Boolean.FALSE, "p_dept_retreat_custom","p_dept_avediscount_custom");
            setViewVisibility(Boolean.TRUE, "p_dept_bookinadvan_custom");
        }
    }
}
