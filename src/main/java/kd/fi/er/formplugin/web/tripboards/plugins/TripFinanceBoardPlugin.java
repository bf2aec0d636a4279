/*
 * Drives a travel-expense dashboard form that loads its panels one after another, each behind its
 * own progress bar. A query starts when the page is created or when the querydata toolbar button
 * is clicked. It clears the user's cached results, seeds every task percent in the page cache with
 * 99, starts the plane bar and schedules a client callback that runs the PLANE processing unit. On
 * each bar tick, the step reads a percent and a result keyed by the user-id prefix; at 100 or more
 * with the result present, it stops the bar, shows its panels, starts the next unit and bar, and
 * deletes the keys it used. The chain runs plane, hotel, train, vehicle, expense spread, expense
 * ranking, map and then year-on-year, after which the query button is re-enabled and leftover user
 * keys are removed; an exception in any tick stops that bar and re-enables the button and the
 * listbox.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 出差概览页面插件
 *
 */
public class TripFinanceBoardPlugin extends TripBoardPlugin implements ProgresssListener, ListboxClickListener {

    private static final Log logger = LogFactory.getLog(TripFinanceBoardPlugin.class);

    // 进度条的标识
    private static final String[] PROGRESS_BAR_KEYS = {"plane_expense_progressbar", "train_expense_progressbar", "hotel_expense_progressbar",
            "v_expense_progressbar", "expense_progressbar", "all_expense_progressbar", "map_progressbar", "yoy_progressbar"};

    // 进度条的百分比提供值
    private static final String[] PERCENTS_KEYS = {
            "train_task_percent",
            "plane_task_percent",
            "hotel_task_percent",
            "vehicle_task_percent",
            "expense_task_percent",
            "all_expense_task_percent",
            "yoy_task_percent",
            "map_task_percent"};

    /**
     * Registers this plugin for toolbarap item clicks, for ticks of each bar in PROGRESS_BAR_KEYS
     * that exists on the form, and for listboxap clicks; a bar key missing from the form is
     * skipped rather than failing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        for (String key : PROGRESS_BAR_KEYS) {
            ProgressBar bar = this.getView().getControl(key);
            if (bar != null) {
                bar.addProgressListener(this);
            }
        }
        Listbox listboxap = this.getControl("listboxap");
        if (listboxap != null) {
            listboxap.addListboxClickListener(this);
        }
    }

    /**
     * Runs when the form opens. It hides every progress panel and the popular-routes control,
     * fills the listbox, clears the user's caches and starts the first query directly, so this
     * initial load does not pass through otherValidate, which only runs from beforeItemClick.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setViewVisibility(false, "plane_flex_progressbar", "train_flex_progressbar", "hotel_flex_progressbar",
                "vehicle_flex_progressbar", "expense_flex_progressbar", "all_expense_flex_progress", "yoy_flex_progressbar", "map_flex_progress",
                "customline");


        // These two item ids are the values listboxClick compares against to switch between the
        // travel overview and the popular-routes control.
        ListboxItem travel = new ListboxItem("traveloverviewbtn", ResManager.loadKDString("商旅出行", "TripBoard_16", "fi-er-business", new Object[0]));
        ListboxItem popularLine = new ListboxItem("popularroutesbtn", ResManager.loadKDString("热门航线", "TripBoard_17", "fi-er-business", new Object[0]));

        List<ListboxItem> listboxItems = new ArrayList<>(16);
        listboxItems.add(travel);
        listboxItems.add(popularLine);
        Listbox listboxap = this.getControl("listboxap");
        listboxap.addItems(listboxItems);

        // Removes this user's cached keys before the query so the new run starts with no result
        // keys from an earlier run.
        long currUserId = RequestContext.get().getCurrUserId();
        this.clearUserCache(currUserId);

        //查询全部  首页
        this.commonQuery("querydata");

        // Localized panel titles go into model fields, keyed by resource id in the fi-er-business
        // project; they do not depend on query results.
        IDataModel model = this.getModel();
        model.setValue("yoy_title", ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business", new Object[0]));
        model.setValue("all_rank_title", ResManager.loadKDString("商旅总体费用及排名（元）", "TripBoard_12", "fi-er-business", new Object[0]));
        model.setValue("trip_expense_title", ResManager.loadKDString("商旅费用分布（元）", "TripBoard_11", "fi-er-business", new Object[0]));
        model.setValue("v_title", ResManager.loadKDString("用车费用统计（元）", "TripBoard_14", "fi-er-business", new Object[0]));
        model.setValue("j_title", ResManager.loadKDString("商旅出行概览", "TripBoard_23", "fi-er-business", new Object[0]));

        model.setValue("p_expense_title", ResManager.loadKDString("机票费用统计", "TripBoard_24", "fi-er-business", new Object[0]));
        model.setValue("h_expense_title", ResManager.loadKDString("酒店费用统计", "TripBoard_25", "fi-er-business", new Object[0]));
        model.setValue("t_expense_title", ResManager.loadKDString("火车费用统计", "TripBoard_26", "fi-er-business", new Object[0]));
    }

    /**
     * On close, deletes the four per-type result caches and their _compare counterparts for the
     * current user; unlike clearUserCache it does not scan other keys under the user prefix or
     * touch the page cache.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        long currUserId = RequestContext.get().getCurrUserId();
        List<String> removeKeys = Arrays.asList(
                currUserId + "_TRIP_FINANCE_DATA_PLANE",
                currUserId + "_TRIP_FINANCE_DATA_HOTEL",
                currUserId + "_TRIP_FINANCE_DATA_TRAIN",
                currUserId + "_TRIP_FINANCE_DATA_VEHICLE");

        CacheManager.removeResultCache(removeKeys);

        List<String> compareRemoveKeys = Arrays.asList(
                currUserId + "_TRIP_FINANCE_DATA_PLANE" + "_compare",
                currUserId + "_TRIP_FINANCE_DATA_HOTEL" + "_compare",
                currUserId + "_TRIP_FINANCE_DATA_TRAIN" + "_compare",
                currUserId + "_TRIP_FINANCE_DATA_VEHICLE" + "_compare");

        CacheManager.removeResultCache(compareRemoveKeys);
    }

    /**
     * For querydata the user's caches are cleared before validation runs, so they are cleared even
     * when otherValidate then cancels the click and no query follows; other toolbar items pass
     * through unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        IDataModel model = this.getModel();
        String itemKey = evt.getItemKey();
        if ("querydata".equals(itemKey)) {
            long currUserId = RequestContext.get().getCurrUserId();
            this.clearUserCache(currUserId);
            // 其他校验
            this.otherValidate(evt, model);
        }
    }

    /**
     * Clears in two stages: queryBeforeClearCache removes every key under the user-id prefix from
     * both the shared cache and the page cache, then the four fixed result keys and their _compare
     * variants go through removeResultCache. Example: user 1001 yields
     * 1001_TRIP_FINANCE_DATA_PLANE and 1001_TRIP_FINANCE_DATA_PLANE_compare.
     */
    protected void clearUserCache(long currUserId) {
        this.queryBeforeClearCache(currUserId);

        List<String> removeKeys = Arrays.asList(
                currUserId + "_TRIP_FINANCE_DATA_PLANE",
                currUserId + "_TRIP_FINANCE_DATA_HOTEL",
                currUserId + "_TRIP_FINANCE_DATA_TRAIN",
                currUserId + "_TRIP_FINANCE_DATA_VEHICLE");

        CacheManager.removeResultCache(removeKeys);

        List<String> compareRemoveKeys = Arrays.asList(
                currUserId + "_TRIP_FINANCE_DATA_PLANE" + "_compare",
                currUserId + "_TRIP_FINANCE_DATA_HOTEL" + "_compare",
                currUserId + "_TRIP_FINANCE_DATA_TRAIN" + "_compare",
                currUserId + "_TRIP_FINANCE_DATA_VEHICLE" + "_compare");

        CacheManager.removeResultCache(compareRemoveKeys);
    }

    /**
     * Checks the organization, then both period dates, then the span; at the first failure it
     * shows one tip and cancels the click, and the early returns keep later checks from adding
     * more tips.
     */
    protected void otherValidate(BeforeItemClickEvent evt, IDataModel model) {
        Object org = model.getValue("org");
        IFormView view = this.getView();
        if (org == null) {
            view.showTipNotification(ResManager.loadKDString("请选择组织。", "TripFinanceBoardPlugin_01", "fi-er-business", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }
        Date startDateObj = (Date) model.getValue("dataperiod_startdate");
        Date endDateObj = (Date) model.getValue("dataperiod_enddate");
        if (startDateObj == null || endDateObj == null) {
            view.showTipNotification(ResManager.loadKDString("请选择日期范围。", "TripSyncPullSelPlugin_11", "fi-er-business", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }

        LocalDate localBeginDate = TripBoardsUtil.convertDateToLocalDate(startDateObj);
        LocalDate localEndDate = TripBoardsUtil.convertDateToLocalDate(endDateObj);

        // MONTHS.between counts whole months and the added 1 counts the start month, so at most 12
        // calendar months pass. Example: the 1st of January to the 31st of December of the same
        // year gives 11, plus 1 is 12, allowed; to the 1st of the next January gives 12, plus 1 is
        // 13, rejected.
        long betweenMonth = ChronoUnit.MONTHS.between(localBeginDate, localEndDate);

        if ((betweenMonth + 1) > 12) {
            view.showTipNotification(ResManager.loadKDString("日期跨度不可超过一年。", "TripFinanceBoardPlugin_1", "fi-er-business", new Object[0]));
            evt.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Lists shared-cache keys that start with the user id and an underscore and removes each from
     * both the page cache and the shared cache. Every listed key begins with the id, so the
     * contains checks match each one; only an empty list leaves everything in place.
     */
    protected void queryBeforeClearCache(long currUserId) {
        List<String> keySet = CacheManager.getRedisCache().getKeysWithPrefix(currUserId + "_");
        boolean isOver = keySet.stream().anyMatch(Key -> Key.contains(currUserId + ""));
        IPageCache pageCache = this.getPageCache();
        if (isOver) {
            List<String> needRemoveCacheKeys = new ArrayList<>(16);
            for (String key : keySet) {
                if (key.contains(String.valueOf(currUserId))) {
                    needRemoveCacheKeys.add(key);
                    pageCache.remove(key);
                }
            }
            CacheManager.remove(needRemoveCacheKeys);
        }
    }

    /**
     * Handles querydata by restarting the whole load chain through commonQuery; other toolbar
     * items do nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        if ("querydata".equals(itemKey)) {

            this.commonQuery(itemKey);
        }


    }

    /**
     * Puts the dashboard into its loading state and starts only the first step; each later step is
     * started from onProgress once the step before it completes.
     */
    private void commonQuery(String itemKey) {

        IFormView view = this.getView();
        // 清除图表数据
        this.clearChartData(Arrays.asList("all_expense_bar", "expense_pre_anlybar"));

        // 显示进度条
        this.setViewVisibility(true, "plane_flex_progressbar", "train_flex_progressbar", "hotel_flex_progressbar",
                "vehicle_flex_progressbar", "expense_flex_progressbar", "all_expense_flex_progress", "yoy_flex_progressbar", "map_flex_progress");
        // 隐藏图表
        // 机票费用
        this.setViewVisibility(false, "plane_expense_up_flex", "plane_expense_down_flex");
        // 火车费用
        this.setViewVisibility(false, "train_expense_flex");
        // 酒店费用
        this.setViewVisibility(false, "hotel_expense_flex");
        // 用车费用
        this.setViewVisibility(false, "vehicle_expense_down_flex", "vehicle_pie_flex");
        // 总体费用分布
        this.setViewVisibility(false, "travelexpense_pie_flex");
        // 总体费用和排名
        this.setViewVisibility(false, "all_expense_flex");
        // 商旅费用同比分析
        this.setViewVisibility(false, "yoy_anal_flex");
        // 地图
        this.setViewVisibility(false, "map_total_flex");

        // Seeds every step's percent with 99 under the user prefix, which isComplete treats as
        // unfinished; a step completes only after its percent key holds 100 or more and its result
        // key is in the page cache.
        this.setOriginPercent(PERCENTS_KEYS);

        // 1.1、第一步 构建机票费用进度条业务插件
        this.startProgressBar("plane_expense_progressbar");
        // clientCallBack reads this page-cache entry to decide what to run, so it must be stored
        // before the callback is requested; the client calls back after 1000 ms.
        IPageCache pageCache = this.getPageCache();
        String clientKey = "PLANE_EXPENSE";
        pageCache.put("clientKey", clientKey);
        view.addClientCallBack(clientKey, 1000);

        // The query button and the listbox stay disabled while the chain runs; the listbox is
        // re-enabled when the map step finishes, the button when year-on-year finishes, and both
        // when any tick throws.
        view.setEnable(Boolean.FALSE, itemKey);
        //动画不显示
        this.setViewVisibility(Boolean.FALSE, "customline");
        this.setViewVisibility(Boolean.TRUE, "traveloverview");
        view.setEnable(Boolean.FALSE, "listboxap");

        // Empties both custom controls so data from a previous run is not shown until
        // showMapResult sets new data.
        CustomControl travel = (CustomControl) this.getView().getControl("traveloverview");
        travel.setData(null);
        CustomControl popularLine = (CustomControl) this.getView().getControl("customline");
        popularLine.setData(null);

    }

    /**
     * Keys whose control is not a Chart, including keys with no control, are skipped.
     */
    protected void clearChartData(List<String> controlKey) {
        for (String key : controlKey) {
            Control chartControl = this.getControl(key);
            if (chartControl instanceof Chart) {
                Chart chart = (Chart) chartControl;
                chart.clearData();
                chart.refresh();
            }
        }
    }

    /**
     * Writes the value as itime metadata on every listed control; the chain passes 2700 for most
     * bars and 5000 for the map and year-on-year bars.
     */
    protected void setIntervalTime(Object intervalTime, String... key) {
        Map<String, Object> map = new HashMap<>();
        map.put("itime", intervalTime);
        for (String s : key) {
            this.getView().updateControlMetadata(s, map);
        }
    }

    /**
     * Example: user 1001 and plane_task_percent give the page-cache entry 1001_plane_task_percent
     * = "99"; updateProgress shows this 99 on the bar until a larger value is written to the same
     * key.
     */
    protected void setOriginPercent(String[] percentKeys) {
        long currUserId = RequestContext.get().getCurrUserId();
        IPageCache pageCache = this.getPageCache();
        for (String key : percentKeys) {
            pageCache.put(currUserId + "_" + key, "99");
        }
    }

    /**
     * Starts ticking only when the key names a ProgressBar; any failure is logged and swallowed so
     * the calling step still finishes its remaining work.
     */
    protected void startProgressBar(String key) {
        try {
            Control control = this.getControl(key);
            if (control instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) control;
                bar.start();
            }
        } catch (Exception ex) {
            logger.error("startProgressBar error", ex);
        }
    }


    /**
     * When orgchange changes, redraws all_expense_bar from the JSON that handleChartProgress
     * stored in the page cache under the new value (dept, company or all). Before that step has
     * completed no such entry exists, and the chart is left unchanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgchange".equals(name)) {
            // Only the first change row is read.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String chartJson = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(chartJson)) {
                return;
            }
            JSONObject dataJson = JSONObject.parseObject(chartJson);

            commandDeal("all_expense_bar", dataJson);

        }

    }

    /**
     * Runs the PLANE processing unit requested by commonQuery; the plane bar started there then
     * polls for its percent and result. Any exception, including one from a missing clientKey
     * entry, is logged rather than shown to the user.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        IPageCache pageCache = this.getPageCache();
        String clientKey = pageCache.get("clientKey");

        try {
            if (clientKey.equals("PLANE_EXPENSE")) {
                DataProcessUtils.processingUnit(this.getModel(), "PLANE", this.getPageCache());
            }
        } catch (Exception ex) {
            logger.error("异步查询失败:", ex);

        }

    }


    /**
     * Pushes a result map into the form, keyed by control key: non-arrow labels get the value as
     * text, text fields get it as a model value, arrow labels get an up or down glyph with a style
     * or are blanked, and any key ending in _font applies its value as cstyles to the control
     * named without that suffix. Example: key total_font styles control total. A null or empty map
     * does nothing.
     */
    protected void dealResult(Map<String, Object> dataResult) {

        if (dataResult == null || dataResult.isEmpty()) {
            return;
        }
        IFormView view = this.getView();
        for (Map.Entry<String, Object> entry : dataResult.entrySet()) {
            String key = entry.getKey();
            Control control = this.getControl(key);
            Object value = entry.getValue();
            // Arrow keys are excluded here so a raw up or down value is never shown as label text;
            // they are handled by the branch below.
            if (!key.endsWith("arrow") &&
                    control instanceof Label) {
                Label label = (Label) control;
                label.setText(String.valueOf(value));
            }
            // Goes through the model rather than the control, so the field's bound value is set,
            // always as a string.
            if (control instanceof TextEdit) {
                this.getModel().setValue(key, value.toString());
            }
            if (key.endsWith("arrow") &&
                    control instanceof Label) {
                Label label = (Label) control;
                // The style strings are passed unchanged to the control metadata as its cstyles
                // entry.
                if ("up".equals(value)) {
                    label.setText("↑");
                    Map<String, Object> map = new HashMap<>();
                    String color = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiNGRjUyNTI7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";
                    map.put("cstyles", color);
                    view.updateControlMetadata(key, map);
                } else if ("down".equals(value)) {
                    label.setText("↓");
                    Map<String, Object> map = new HashMap<>();
                    String color = "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMEI5Mjg7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=";
                    map.put("cstyles", color);
                    view.updateControlMetadata(key, map);
                } else {
                    // Any value other than up or down, including null, blanks the arrow.
                    label.setText("");
                }
            }
            // 特殊字体颜色处理
            if (key.endsWith("_font")) {
                // The _font rule runs independently of the checks above, so one entry can both set
                // a control's value and style another control.
                String newKey = key.replace("_font", "");

                Map<String, Object> map = new HashMap<>();
                map.put("cstyles", value);
                view.updateControlMetadata(newKey, map);

            }
        }
    }

    /**
     * Called on every tick of each registered bar and dispatched by bar key. An exception from a
     * step, such as a non-numeric percent or an unreadable result, stops that bar and re-enables
     * the query button and listbox so the user can query again; later steps in the chain are not
     * started.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        String key = bar.getKey();
        try {
            this.handleProgressBarEvent(key, progressEvent);
        } catch (Exception ex) {
            logger.error("指标回调报错:", ex);
            this.stopProgress(progressEvent, bar);
            this.getView().setEnable(Boolean.TRUE, "querydata");
            this.getView().setEnable(Boolean.TRUE, "listboxap");
        }
    }

    /**
     * Maps each bar to its step. The arguments encode the chain: each case names the processing
     * unit to run next and the bar to start next, giving plane, hotel, train, vehicle, expense
     * spread, expense ranking, map, then year-on-year. The prefix is the user id plus an
     * underscore, matching setOriginPercent.
     */
    protected void handleProgressBarEvent(String key, ProgressEvent progressEvent) throws Exception {

        String cachePrefix = RequestContext.get().getCurrUserId() + "_";
        switch (key) {
            case "train_expense_progressbar":
                this.handleProgress("train", progressEvent, cachePrefix,
                        "VEHICLE", "train_flex_progressbar", "v_expense_progressbar",
                        "train_expense_flex");
                break;
            case "plane_expense_progressbar":
                this.handleProgress("plane", progressEvent, cachePrefix, "HOTEL",
                        "plane_flex_progressbar", "hotel_expense_progressbar",
                        "plane_expense_up_flex", "plane_expense_down_flex");
                break;
            case "hotel_expense_progressbar":
                this.handleProgress("hotel", progressEvent, cachePrefix, "TRAIN",
                        "hotel_flex_progressbar", "train_expense_progressbar",
                        "hotel_expense_flex");
                break;
            case "v_expense_progressbar":
                this.handleVehicleProgress(progressEvent, cachePrefix);
                break;
            case "expense_progressbar":
                this.handleExpenseProgress(progressEvent, cachePrefix, "travelexpense_pie_flex");
                break;

            case "all_expense_progressbar":
                this.handleChartProgress("MAP", progressEvent, cachePrefix,
                        "all_expense_result", "all_expense_task_percent",
                        "all_expense_flex_progress", "all_expense_flex",
                        "all_expense_bar", "map_progressbar");
                break;
            case "yoy_progressbar":
                // The empty next key makes year-on-year the last step, which triggers the final
                // cleanup in handleChartProgress.
                this.handleChartProgress("", progressEvent, cachePrefix,
                        "yoy_result", "yoy_task_percent",
                        "yoy_flex_progressbar", "yoy_anal_flex",
                        "expense_pre_anlybar", "");
                break;
            case "map_progressbar":
                this.handleMapProgress(progressEvent, cachePrefix);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same completion test as handleProgress, but reads the result from the shared cache
     * as a string, passes it to trip_expense_custom and to dealResult, and runs EXPENSE_RANK with
     * the all_expense bar next.
     */
    private void handleExpenseProgress(ProgressEvent progressEvent, String cachePrefix, String showFlexKey) throws Exception {
        String taskPercentKey = "expense_task_percent";
        String resultKey = "trip_expense_result";
        String taskPercent = this.getTaskPercent(cachePrefix, taskPercentKey);
        this.updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = this.getPageCache();
        if (this.isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            ProgressBar bar = (ProgressBar) progressEvent.getSource();
            this.stopProgress(progressEvent, bar);
            // The next unit and bar are started before this step's result is read and cleared.
            DataProcessUtils.processingUnit(this.getModel(), "EXPENSE_RANK", pageCache);
            this.startProgressBar("all_expense_progressbar");
            this.setIntervalTimes(new IntervalSetting(2700, "all_expense_progressbar"));
            this.setViewVisibility(Boolean.FALSE, "expense_flex_progressbar");
            this.setViewVisibility(Boolean.TRUE, showFlexKey);

            CustomControl tripExpense = (CustomControl) this.getView().getControl("trip_expense_custom");
            // 从缓存中获取数据
            String tripExpenseData = CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class);
            Map map = JSONObject.parseObject(tripExpenseData, Map.class);
            tripExpense.setData(map);

            this.dealResult(map);
            // After both keys are removed, getTaskPercent returns null, so isComplete stays false
            // and this step cannot fire a second time.
            this.clearCache(cachePrefix, resultKey);
            this.clearCache(cachePrefix, taskPercentKey);
        }
    }

    /**
     * Shared step for plane, hotel, train and vehicle. Key names derive from type: hotel gives
     * hotel_task_percent and hotel_result under the user prefix. Each tick shows the current
     * percent; on completion it stops the bar, runs the next unit, starts the next bar with a 2700
     * interval, swaps the progress panel for the chart panels, fills controls from the result and
     * deletes both keys.
     */
    private void handleProgress(String type, ProgressEvent progressEvent, String cachePrefix,
                                String nextExecuteKey, String progressbarKey,
                                String startProgressBarKey, String... flexKeys) throws Exception {
        String taskPercentKey = type + "_task_percent";
        String resultKey = type + "_result";
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        String taskPercent = this.getTaskPercent(cachePrefix, taskPercentKey);
        this.updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = this.getPageCache();
        // Completion needs both the percent and the result key in the page cache; until both hold,
        // the tick only updates the bar.
        if (this.isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            this.stopProgress(progressEvent, bar);
            DataProcessUtils.processingUnit(this.getModel(), nextExecuteKey, pageCache);
            this.startProgressBar(startProgressBarKey);
            this.setIntervalTimes(new IntervalSetting(2700, startProgressBarKey));
            this.toggleVisibility(false, progressbarKey, true, flexKeys);
            // The result itself is read from the shared cache through CacheManager, while the
            // presence check above looks at the page cache.
            Object dataResult = this.getResultData(cachePrefix, resultKey);
            this.clearCache(cachePrefix, resultKey);
            // A result that is not a map, such as a null when nothing parsed, is skipped; read or
            // parse errors instead surface as a RuntimeException from getResultData.
            if (dataResult instanceof Map) {
                this.dealResult((Map<String, Object>) dataResult);
            }
            this.clearCache(cachePrefix, taskPercentKey);
            this.clearCache(cachePrefix, resultKey);
        }
    }

    /**
     * The vehicle result is read before handleProgress is called, because handleProgress deletes
     * "vehicle_result" from the cache. Below 100, or before the result is in the page cache, this
     * step does nothing, so the bar value is not updated in the meantime.
     */
    private void handleVehicleProgress(ProgressEvent progressEvent, String cachePrefix) throws Exception {
        String taskPercentKey = "vehicle_task_percent";
        String taskPercent = this.getTaskPercent(cachePrefix, taskPercentKey);
        if (this.isComplete(taskPercent) && this.getPageCache().getAll().containsKey(cachePrefix + "vehicle_result")) {
            Object dataResult = this.getResultData(cachePrefix, "vehicle_result");
            this.handleProgress("vehicle", progressEvent, cachePrefix, "EXPENSE_SPREAD",
                    "vehicle_flex_progressbar", "expense_progressbar",
                    "vehicle_expense_down_flex", "vehicle_pie_flex");
            if (dataResult instanceof Map) {
                // The map overload draws into vehicle_expense_custom from the whole result and
                // passes the result's data entry to dealResult.
                this.updateChartData((Map<String, Object>) dataResult, "vehicle_pie");
            }
            this.clearCache(cachePrefix, taskPercentKey);
            this.clearCache(cachePrefix, "vehicle_result");
        }
    }

    /**
     * In the MAP variant, completion stores the dept, company and all chart data in the page cache
     * for propertyChanged. It then draws the entry chosen by "orgchange", or the empty chart map
     * if the map or that entry is missing. An empty nextExecuteKey ends the chain: the query
     * button is re-enabled and the user's remaining cached keys are removed, except keys starting
     * with the user prefix and one of the index names.
     */
    protected void handleChartProgress(String nextExecuteKey, ProgressEvent progressEvent, String cachePrefix,
                                       String resultKey, String percentKey,
                                       String hideFlexKey, String showFlexKey,
                                       String controlKey, String startProgressBarKey) throws Exception {
        String taskPercent = this.getTaskPercent(cachePrefix, percentKey);
        this.updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = this.getPageCache();
        if (this.isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            ProgressBar bar = (ProgressBar) progressEvent.getSource();
            this.stopProgress(progressEvent, bar);
            this.setViewVisibility(Boolean.FALSE, hideFlexKey);
            this.setViewVisibility(Boolean.TRUE, showFlexKey);
            // MAP marks the expense-ranking step: its result holds per-scope sub-maps, which are
            // cached so orgchange can later switch scopes without a new query.
            if ("MAP".equals(nextExecuteKey)) {
                // 从缓存中获取数据
                String tripExpenseData = CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class);
                Map map = JSONObject.parseObject(tripExpenseData, Map.class);

                this.dealResult(map);
                // The current orgchange value picks the sub-map drawn now; for example dept sends
                // map.get("dept") to the chart, and a missing entry sends the empty chart map.
                Object type = this.getModel().getValue("orgchange");

                pageCache.put("dept", map != null && map.containsKey("dept") ? JSONObject.toJSONString(map.get("dept")) : JSONObject.toJSONString(TripBoardsUtil.getNullChartMap()));
                pageCache.put("company", map != null && map.containsKey("company") ? JSONObject.toJSONString(map.get("company")) : JSONObject.toJSONString(TripBoardsUtil.getNullChartMap()));
                pageCache.put("all", map != null && map.containsKey("all") ? JSONObject.toJSONString(map.get("all")) : JSONObject.toJSONString(TripBoardsUtil.getNullChartMap()));

                this.commandDeal(controlKey, map != null && map.containsKey(type) ? (Map<String, Object>) map.get(type) : TripBoardsUtil.getNullChartMap());
            } else {
                // Year-on-year goes through updateChartData, which falls back to the empty chart
                // map on any read or parse error.
                this.updateChartData(cachePrefix, controlKey, resultKey);
            }

            this.clearCache(cachePrefix, resultKey);
            this.clearCache(cachePrefix, percentKey);

            if (StringUtils.isNotBlank(nextExecuteKey)) {
                DataProcessUtils.processingUnit(this.getModel(), nextExecuteKey, pageCache);
                this.startProgressBar(startProgressBarKey);
                // The map unit gets a 5000 interval; any other next unit gets 2700.
                this.setIntervalTimes(new IntervalSetting("MAP".equals(nextExecuteKey) ? 5000 : 2700, startProgressBarKey));
            } else {
                // 表示完成，清空请求查询缓存
                IFormView view = this.getView();
                // Final step. Shared-cache keys under the user prefix are kept only when they
                // start with the prefix and one of the four index names, and all others are
                // removed. Example: 1001_TRIP_PLANE_INDEX... is kept, while 1001_yoy_other is
                // removed. The page cache is not touched here.
                List<String> keys = CacheManager.getRedisCache().getKeysWithPrefix(cachePrefix);
                Set<String> keySet = new HashSet<>(keys);
                view.setEnable(Boolean.TRUE, "querydata");
                long currUserId = RequestContext.get().getCurrUserId();
                List<String> subIndexList = Arrays.asList("TRIP_PLANE_INDEX", "TRIP_HOTEL_INDEX",
                        "TRIP_VEHICLE_INDEX", "TRIP_TRAIN_INDEX");
                boolean isOver = keySet.stream().anyMatch(Key -> Key.contains(currUserId + ""));
                if (isOver) {
                    List<String> needRemoveCacheKeys = new ArrayList<>(16);
                    for (String key : keySet) {
                        boolean b = subIndexList.stream().anyMatch(index -> key.startsWith(cachePrefix + index));
                        if (!b && key.contains(String.valueOf(currUserId))) {
                            needRemoveCacheKeys.add(key);
                        }
                    }
                    CacheManager.remove(needRemoveCacheKeys);
                }
            }
        }
    }

    /**
     * On completion, showMapResult shows the map panel and overview data, both map keys are
     * cleared, and the listbox is re-enabled so the user can switch views. Then the YOY unit runs
     * and the year-on-year bar starts with a 5000 interval.
     */
    private void handleMapProgress(ProgressEvent progressEvent, String cachePrefix) throws Exception {
        String taskPercentKey = "map_task_percent";
        String resultKey = "map_result";
        String taskPercent = this.getTaskPercent(cachePrefix, taskPercentKey);
        this.updateProgress(progressEvent, taskPercent);
        IPageCache pageCache = this.getPageCache();
        if (this.isComplete(taskPercent) && pageCache.getAll().containsKey(cachePrefix + resultKey)) {
            IFormView view = this.getView();
            this.showMapResult(progressEvent, cachePrefix);
            this.clearCache(cachePrefix, taskPercentKey);
            this.clearCache(cachePrefix, resultKey);
            view.setEnable(Boolean.TRUE, "listboxap");
            DataProcessUtils.processingUnit(this.getModel(), "YOY", pageCache);
            this.startProgressBar("yoy_progressbar");
            this.setIntervalTimes(new IntervalSetting(5000, "yoy_progressbar"));
        }
    }

    /**
     * Sets the progress panel and each chart panel independently; callers pass false and true to
     * replace the loading panel with content.
     */
    private void toggleVisibility(boolean progressbarVisible, String progressbarKey, boolean flexVisible, String... flexKeys) {
        this.setViewVisibility(progressbarVisible, progressbarKey);
        for (String flexKey : flexKeys) {
            this.setViewVisibility(flexVisible, flexKey);
        }
    }

    /**
     * Reads the step result stored as a JSON string in the shared cache and parses it into a Map.
     * Any exception is rethrown unchecked, and onProgress catches it and stops the bar.
     */
    private Object getResultData(String cachePrefix, String resultKey) {
        try {
            // 从缓存中获取数据
            String data = CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class);
            return JSONObject.parseObject(data, Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the result's data entry to dealResult and the whole result to vehicle_expense_custom;
     * a result without a data entry leaves dealResult with nothing to do.
     */
    private void updateChartData(Map<String, Object> dataResult, String chartKey) {
        Map<String, Object> data = (Map<String, Object>) dataResult.get("data");
        this.dealResult(data);
        CustomControl custom = (CustomControl) this.getControl("vehicle_expense_custom");
        custom.setData(dataResult);
    }

    /**
     * Removes one key from both stores, because step results are read from the shared cache while
     * completion is tested against the page cache.
     */
    protected void clearCache(String cachePrefix, String resultKey) {
        // 删除redis数据
        CacheManager.remove(Collections.singletonList(cachePrefix + resultKey));
        // 删除缓存数据
        CacheManager cacheManager = new CacheManager(this.getPageCache());
        cacheManager.removePageCache(Collections.singletonList(cachePrefix + resultKey));
    }


    /**
     * Reads the percent from the page cache only; it is null when the key was never seeded or has
     * already been cleared.
     */
    protected String getTaskPercent(String cachePrefix, String key) {
        IPageCache pageCache = this.getPageCache();
        return pageCache.get(cachePrefix + key);
    }


    /**
     * A blank percent leaves the bar unchanged; a non-numeric one throws NumberFormatException,
     * which onProgress handles.
     */
    protected void updateProgress(ProgressEvent progressEvent, String taskPercent) {
        if (StringUtils.isEmpty(taskPercent)) {
            return;
        }
        progressEvent.setProgress(Integer.parseInt(taskPercent));
    }

    /**
     * Blank means unfinished. Example: the seed "99" gives false, while "100" or "120" give true.
     */
    protected boolean isComplete(String taskPercent) {
        if (StringUtils.isEmpty(taskPercent)) {
            return false;
        }
        return Integer.parseInt(taskPercent) >= 100;
    }

    /**
     * Draws the chart even when the stored string is missing or unparsable, using the empty chart
     * map from TripBoardsUtil; on a successful read the map also goes through dealResult.
     */
    protected void updateChartData(String cachePrefix, String controlKey, String resultKey) {
        Map<String, Object> commandResultMap = null;
        try {
            // 从缓存中获取数据
            String tripExpenseData = CacheManager.getSimpleDataCache(cachePrefix + resultKey, String.class);
            commandResultMap = (Map<String, Object>) JSONObject.parseObject(tripExpenseData, Map.class);
            dealResult(commandResultMap);

        } catch (Exception e) {
            commandResultMap = TripBoardsUtil.getNullChartMap();
        }

        this.commandDeal(controlKey, commandResultMap);
    }

    /**
     * Clears and refreshes the chart, then sends the map to the client as the chart's data
     * property; a null or empty map is replaced with the empty chart map first. The control is
     * cast to Chart without a check, so the key must name a chart.
     */
    protected void commandDeal(String controlKey, Map<String, Object> commandResultMap) {
        Control chartControl = this.getControl(controlKey);

        Chart chart = (Chart) chartControl;
        chart.clearData();
        chart.refresh();

        commandResultMap = commandResultMap != null && !commandResultMap.isEmpty() ? commandResultMap : TripBoardsUtil.getNullChartMap();

        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setFieldProperty(chart.getKey(), "data", commandResultMap);
    }

    /**
     * Swaps the map panels and stops the bar before reading data, so the panel shows even if
     * reading fails. A failure is logged, and the overview controls keep the null data set by
     * commonQuery.
     */
    private void showMapResult(ProgressEvent progressEvent, String cachePrefix) {
        this.setViewVisibility(Boolean.FALSE, "map_flex_progress");
        this.setViewVisibility(Boolean.TRUE, "map_total_flex");
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        this.stopProgress(progressEvent, bar);
        Map<String, Object> dataResult = null;

        try {
            // 从缓存中获取数据
            String mapResultData = CacheManager.getSimpleDataCache(cachePrefix + "map_result", String.class);
            dataResult = (Map<String, Object>) JSONObject.parseObject(mapResultData, Map.class);

            // Only the shared-cache copies are removed here; handleMapProgress then clears both
            // stores for the same keys.
            CacheManager.remove(Arrays.asList(cachePrefix + "map_result", cachePrefix + "map_task_percent"));

        } catch (Exception e) {
            logger.error("map result error", e);
        }
        if (dataResult != null) {
            this.dealResult(dataResult);
            this.setTravelOverviewData(dataResult);
        }
    }

    /**
     * Both controls receive the same returnData entry; listboxClick only switches which one is
     * visible.
     */
    private void setTravelOverviewData(Map<String, Object> dataResult) {
        CustomControl travel = (CustomControl) this.getView().getControl("traveloverview");
        travel.setData(dataResult.get("returnData"));
        // 添加热门航线
        CustomControl popularLine = (CustomControl) this.getView().getControl("customline");
        popularLine.setData(dataResult.get("returnData"));
    }

    /**
     * Resets the reported value to 0 before stopping the bar.
     */
    protected void stopProgress(ProgressEvent progressEvent, ProgressBar bar) {
        progressEvent.setProgress(0);
        bar.stop();
    }

    /**
     * Pairs one interval value with the bar keys it applies to; setIntervalTimes applies each pair
     * through setIntervalTime.
     */
    private static class IntervalSetting {
        private final int interval;
        private final String[] keys;

        IntervalSetting(int interval, String... keys) {
            this.interval = interval;
            this.keys = keys;
        }

        public int getInterval() {
            return interval;
        }

        public String[] getKeys() {
            return keys;
        }
    }

    private void setIntervalTimes(IntervalSetting... settings) {
        for (IntervalSetting setting : settings) {
            this.setIntervalTime(setting.getInterval(), setting.getKeys());
        }
    }

    protected void setViewVisibility(boolean visibility, String... keys) {
        this.getView().setVisible(visibility, keys);
    }

    /**
     * Shows one of the two overview controls and hides the other; item ids are compared
     * case-insensitively, and any other id changes nothing.
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();

        if ("popularroutesbtn".equalsIgnoreCase(itemId)) {
            this.setViewVisibility(Boolean.FALSE, "traveloverview");
            this.setViewVisibility(Boolean.TRUE, "customline");
        }
        if ("traveloverviewbtn".equalsIgnoreCase(itemId)) {

            this.setViewVisibility(Boolean.FALSE, "customline");
            this.setViewVisibility(Boolean.TRUE, "traveloverview");

        }


    }
}
