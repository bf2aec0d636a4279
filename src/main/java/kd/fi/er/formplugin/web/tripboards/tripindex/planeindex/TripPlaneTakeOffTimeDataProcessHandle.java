/*
 * Counts flight tickets per take-off time slot and turns the counts into a bar chart config.
 * handleRequest passes summary models to finalDataDeal, which reads each model's otherSummary
 * JSON, splits every orderNumsAndAmount entry on "$", and counts entries per time slot. The slots
 * are then ordered by their start time, and the chart from createChart is stored with
 * setDataResult before handleRequest returns it. Both constructors turn off year-on-year
 * comparison.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;

/**
 * @description: 机票起飞时间
 */
public class TripPlaneTakeOffTimeDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {

	public TripPlaneTakeOffTimeDataProcessHandle(Map<String, Object> paramMap) {
		super(paramMap);
		setNeedYoY(false);
	}

	public TripPlaneTakeOffTimeDataProcessHandle() {
		this.setNeedYoY(false);
	}

	@Override
	public Boolean isNeedDB() {
		// Returning false tells the caller that this handler needs no database query of its own.
		return false;
	}

	@Override
	public void dataHandle(Object data) {
		// getZipper in this class always returns true, so this cache-reading branch is skipped
		// here.
		if (!this.getZipper()) {
			if (data == null) {
				return;
			}
			//查询缓存数据
			List<Object> convertData = this.getCacheData(this.getCacheKeys(this.getParam()));
			if (convertData.isEmpty()) {
				return;
			}
			List<SummaryModel> filterData = convertData.parallelStream().map(SummaryModel.class::cast).collect(Collectors.toList());
			//根据id查询计算指标所需数据
			List<Long> ids = filterData.parallelStream().map(SummaryModel::getId).collect(Collectors.toList());
			filterData = getOtherSummaryTag(ids);
			finalDataDeal(filterData);
		}
	}

	/**
	 * 数据画图
	 */
	private void finalDataDeal(List<SummaryModel> filterData) {
		//机票按起飞时间分段统计订单数：
		//明细数据保存在其他汇总定义字段（otherSummary）的 orderNumsAndAmount 中，以 $ 分隔，
		//第6段为机票状态，第8段为要显示的时间分段；只统计状态为 USED、UNUSED、CHANGED 的明细
		Map<String, Integer> timePeriodAndOrderNumCount = new ConcurrentHashMap<>(16);
		//取出其他汇总定义字段
		Set<String> summaryTag = filterData.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
		// Collecting into a set drops duplicates, so identical detail strings are counted once,
		// even when they come from different models.
		Set<String> allOrderSummaryTag = summaryTag.parallelStream()
				.map(JSON::parseObject)
				.filter(jsonObject -> jsonObject != null && jsonObject.getJSONArray("orderNumsAndAmount") != null)
				.flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
				.map(String::valueOf)
				.collect(Collectors.toSet());
		List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
		// The parallel loop is safe for counting because ConcurrentHashMap.merge updates each key
		// atomically.
		allOrderSummaryTag.parallelStream().forEach(info -> {
			String[] split = info.split("\\$");
			int arrLength = split.length;
			// For example, "a$b$c$d$e$USED$g$08:00-10:00" splits into eight fields; split[5] is
			// USED, so one is added to "08:00-10:00". Entries with fewer than eight fields are
			// ignored.
			if (arrLength < 8) {
				return;
			}
			if (!ticketStatus.contains(split[5])) {
				return;
			}
			//按时间分段计数
			timePeriodAndOrderNumCount.merge(split[7], 1, Integer::sum);
		});
		Set<String> timePeriodSet = timePeriodAndOrderNumCount.keySet();
		Map<String, String> timePeriodMap = new LinkedHashMap<>(16);
		//将时间段放入map中，key为时间段的开始时间，用于后期从小到大排序
		for (String s : timePeriodSet) {
			// The key is the text before the first "-". If two slots share a start time, only one
			// of them is kept.
			String[] timeArr = s.split("-");
			String startTimePoint = timeArr[0];
			timePeriodMap.put(startTimePoint, s);
		}
		//取出map内key
		ArrayList<String> timePoints = new ArrayList<>(timePeriodMap.keySet());
		//排序
		timePoints.sort(new TimePointComparator());
		List<String> xAxisData = new ArrayList<>(16);
		//遍历时间段开始时间
		for (String timePoint : timePoints) {
			xAxisData.add(timePeriodMap.get(timePoint));
		}
		JSONArray jsonArray = new JSONArray();
		JSONObject seriesJson = new JSONObject();
		List<Integer> yAxisData = new ArrayList<>(16);
		//遍历时间段开始时间
		for (String timePoint : timePoints) {
			// The y values follow the same order as xAxisData, so each count sits under its own
			// slot label.
			yAxisData.add(timePeriodAndOrderNumCount.get(timePeriodMap.get(timePoint)));
		}
		seriesJson.put("data", yAxisData);
		seriesJson.put("type", "bar");
		seriesJson.put("barWidth", "15");
		seriesJson.put("barMaxWidth", "25");
		JSONObject itemJson = new JSONObject();
		itemJson.put("color", "#3FEEBF");
		seriesJson.put("itemStyle", itemJson);
		jsonArray.add(seriesJson);
		this.setDataResult(createChart(jsonArray, xAxisData));
	}

	/**
	 * Builds a category x axis that shows every label (interval 0), a value y axis named with a
	 * localized string, an axis-triggered tooltip and grid margins. ChartFactory then renders them
	 * as a BAR chart.
	 */
	public Map<String, Object> createChart(JSONArray jsonArray, List<String> xAxisData) {
		ChartConfig barConfig = new ChartConfig();
		barConfig.setSeriesList(jsonArray);
		Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
		xAxisMap.put("type", "category");
		JSONObject axisLabelJson = new JSONObject();
		axisLabelJson.put("show", true);
		axisLabelJson.put("interval", 0);
		xAxisMap.put("axisLabel", axisLabelJson);
		xAxisMap.put("data", xAxisData);
		barConfig.setxAxisMap(xAxisMap);
		Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
		yAxisMap.put("type", "value");
		yAxisMap.put("name", ResManager.loadKDString("订单数", "TripBoard_1", "fi-er-business"));
		barConfig.setyAxisMap(yAxisMap);
		Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
		toolTipMap.put("show", true);
		toolTipMap.put("trigger", "axis");
		barConfig.setTooltipMap(toolTipMap);
		Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(8);
		gridMap.put("bottom", "15");
		gridMap.put("top", "30");
		barConfig.setGridMap(gridMap);
		return ChartFactory.createChart("BAR", barConfig);
	}

	/**
	 * 比较格式为 HH:mm 的时间点，按照开始时间进行排序，解析失败时视为相等
	 */
	static class TimePointComparator implements Comparator<String> {
		/**
		 * SimpleDateFormat is not thread-safe, but finalDataDeal creates a new comparator for each
		 * sort and List.sort uses it from a single thread.
		 */
		private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

		@Override
		public int compare(String timePoint1, String timePoint2) {
			try {
				return dateFormat.parse(timePoint1).compareTo(dateFormat.parse(timePoint2));
			} catch (Exception e) {
				return 0;
			}
		}
	}

	@Override
	public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
		// allData and pageCache are not used here. An empty filterData gives a chart with empty
		// axes.
		finalDataDeal(filterData);
		return this.getDataResult();
	}

	@Override
	public Boolean getZipper() {
		// Returning true keeps dataHandle from doing its own cache lookup and charting.
		return Boolean.TRUE;
	}
}
