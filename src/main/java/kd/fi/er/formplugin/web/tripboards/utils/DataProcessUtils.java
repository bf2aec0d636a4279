/*
 * Turns a trip-board unit type into a run of the matching data-process handle, after reading the
 * date range and organization from the form model. processingUnit sends each type to one deal
 * method. Each deal method starts with getParamMap, which sets the real-time flag and resolves the
 * organization set, partly through a cache entry keyed by user id and org id. Most units then go
 * through executeFun, which adds progress, result and finish-flag keys scoped to the current user
 * and picks executeAlgoX when isAlgox is present, or execute otherwise. The expense-spread and
 * journey-map units build those keys themselves and call execute.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripAllExpenseAndRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripExpenseSpreadDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripTravelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripYearBasicAnlyDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneAmountDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneAverageDiscountDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneBookInAdvanceDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneChangeAndRefundAnalyseDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneCostsOverViewDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneDeptRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneFullTicketDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlanePopularAirDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneTakeOffTimeDataProcessHandle;

/**
 * 数据查询工具类
 */
public class DataProcessUtils {

	private static final Log logger = LogFactory.getLog(DataProcessUtils.class);

	/**
	 * 根据单元类型触发查询
	 *
	 * @param model      model对象
	 * @param unitType   单元类型
	 */
	public static void processingUnit(IDataModel model, String unitType, IPageCache pageCache) throws Exception {
		try {
			// An unknown unit type falls through to default and runs nothing, so no parameters are
			// built and no cache keys are touched.
			switch (unitType) {
				case "PLANE":    //交通排行榜
					dealPlaneExpenseIndex(model, pageCache);
					break;
				case "HOTEL":    //住宿排行榜
					dealHotelExpenseIndex(model, pageCache);
					break;
				case "TRAIN":    //火车排行榜
					dealTrainExpenseIndex(model, pageCache);
					break;
				case "VEHICLE":  //机票车辆排行榜
					dealVehicleExpenseIndex(model, pageCache);
					break;
				case "EXPENSE_RANK":  //全部费用
					dealAllExpenseIndex(model, pageCache);
					break;
				case "EXPENSE_SPREAD":  //费用分摊
					dealTripExpenseSpreadIndex(model, pageCache);
					break;
				case "YOY":  //同比分析
					dealYOYIndex(model, pageCache);
					break;
				case "MAP":  //行程地图行程
					dealTripJourneyIndex(model, pageCache);
					break;
				case "PLANE_EXPENSE":  //机票消费概览
					dealTripPlaneExpenseIndex(model, pageCache);
					break;
				case "PLANE_REVERSAL":  //特殊行为分析
					dealTripPlaneReversalIndex(model, pageCache);
					break;
				case "PLANE_AMOUNT":  //金额分析
					dealTripPlaneAmountIndex(model, pageCache);
					break;
				case "PLANE_TAKEOFFTIME":  //起飞时间分析
					dealTripPlaneTakeOfftimeIndex(model, pageCache);
					break;
				case "PLANE_AVERAGE_DISCOUNT":  //平均折扣
					dealTripPlaneAverageDiscountIndex(model, pageCache);
					break;
				case "PLANE_BOOKINADVANCED":  //提前预定
					dealTripPlaneBookInAdvancedIndex(model, pageCache);
					break;
				case "PLANE_POPULAR_AIR":  //热门航线分析
					dealTripPlanePopularAirIndex(model, pageCache);
					break;
				case "PLANE_FULL_TICKET":  //全价票比例
					dealTripPlaneFullTicketIndex(model, pageCache);
					break;
				case "PLANE_DEPT_RANK":  //部门花销分析
					dealTripPlaneDeptRankIndex(model, pageCache);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			// Any exception from a handler is rethrown wrapped in a new Exception with the
			// original as its cause. So is the NullPointerException that a null unitType raises in
			// the String switch.
			throw new Exception(ex);
		}
	}

	/**
	 * 获取查询条件参数
	 */
	private static Map<String, Object> getParamMap(IDataModel model) {
		// 开始日期
		Date startDateObj = (java.util.Date) model.getValue("dataperiod_startdate");
		// 结束日期
		Date endDateObj = (Date) model.getValue("dataperiod_enddate");

		// 组织
		Object org = model.getValue("org");
		// Builds the map every unit starts from: the selected begin and end dates, rootOrg as the
		// key returned for the selected org, an optional isReal flag, and orgIds. When orgId is
		// null, neither cache branch runs and no orgIds key is put at all.
		Long orgId = ErCommonUtils.getPk(org);

		// 查询所需参数
		Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);

		//计算出开始时间与上个月第一天的对比结果
		LocalDate beginDate = TripBoardsUtil.convertDateToLocalDate(startDateObj);
		// LocalDate.now uses the system default time zone, and lastMonthStart becomes the first
		// day of the month before today's month.
		LocalDate currentDate = LocalDate.now();
		LocalDate lastMonthStart = currentDate.minusMonths(1);
		lastMonthStart = lastMonthStart.with(TemporalAdjusters.firstDayOfMonth());

		//实时数据查询起始时间在上个月第一天之后且在当前时间之前
		if(beginDate.isAfter(lastMonthStart) && beginDate.isBefore(currentDate)){
			// Both bounds are exclusive. With today on the 15th, a begin date on the 1st of last
			// month, or on today itself, leaves isReal unset. Any day from the 2nd of last month
			// through the 14th of this month sets it. Callers only test whether the key is
			// present.
			paramMap.put("isReal", "true");
		}

		// 所选开始月份
		paramMap.put("beginDate", startDateObj);
		// 所选结束月份
		paramMap.put("endDate", endDateObj);
		// 组织
		paramMap.put("rootOrg", orgId);

		// 用户Id
		long currUserId = RequestContext.get().getCurrUserId();

		// 缓存中尚无该用户该组织的下级组织
		if (orgId != null && !CacheManager.getRedisCache().contains(currUserId + "_" + orgId)) {
			// 获取组织构建器实例
			OrgTreeBuilder treeBuilder = OrgTreeBuilder.getInstance();
			// 获取所有的子节点数据集合
			Set<Long> orgIds = treeBuilder.getChildById(orgId, treeBuilder);

			// 将分管公司及所有下级的id缓存至缓存（key为用户id+用户组织）
			CacheManager.putSimpleDataCache(currUserId + "_" + orgId, orgIds);
			// On a cache miss the org tree is walked from orgId and the set is stored under the
			// user_org key before use, so the next call for the same user and org takes the cached
			// branch.
			paramMap.put("orgIds", orgIds);
		} else if (orgId != null) {
			// 先从缓存中获取分管组织信息
			Set cacheOrg = CacheManager.getSimpleDataCache((currUserId + "_" + orgId), HashSet.class);
			Set<Long> orgIds = new HashSet<>();
			// 缓存中没有，及时记录单位id
			if (cacheOrg == null) {
				// If the cache read returns null despite the contains check, only the selected org
				// itself is queried.
				orgIds.add(orgId);
			} else {
				for (Object cachedOrgId : cacheOrg) {
					if (Objects.isNull(cachedOrgId)) {
						continue;
					}
					// Each element goes through toString and Long.parseLong, so whatever numeric
					// form the cache returns ends up as a Long. Null entries are skipped, and a
					// non-numeric entry would throw NumberFormatException.
					orgIds.add(Long.parseLong(cachedOrgId.toString()));
				}
			}
			paramMap.put("orgIds", orgIds);
		}

		return paramMap;
	}

	/**
	 * 费用概览 执行
	 */
	private static void dealPlaneExpenseIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);

		// putAlgoxFlag must run after getParamMap, because it reads beginDate, endDate and orgIds
		// from the map.
		putAlgoxFlag(paramMap);
		executeFun(paramMap, new PlaneDataProcessHandle(paramMap), "plane_task_percent", "plane_result", "OVER_PLANE", pageCache);
	}

	private static void putAlgoxFlag(Map<String, Object> paramMap) {
		// Reads the threshold from the orm.opt.in.threshold setting as a string. A non-numeric
		// value makes the Integer.parseInt below throw NumberFormatException.
		String inThreshold = ConfigurationUtil.getString("orm.opt.in.threshold");
		if (StringUtils.isEmpty(inThreshold)) {
			// 默认值
			inThreshold = "10000";
		}
		Date beginDate = (Date)paramMap.get("beginDate");
		Date endDate = (Date)paramMap.get("endDate");
		LocalDate localBeginDate = TripBoardsUtil.convertDateToLocalDate(beginDate);
		// The month count below is inclusive of both ends, but ChronoUnit.MONTHS.between counts
		// only complete months. A begin on the 15th and an end on the 10th three months later
		// gives 2 + 1 = 3.
		LocalDate localEndDate = TripBoardsUtil.convertDateToLocalDate(endDate);

		// 计算所查询的月份的数据
		long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
		// 权限内的组织总数
		Set<Long> orgIds = (Set<Long>)paramMap.get("orgIds");
		// AlgoX is chosen only when both limits are met: the org count reaches the
		// "orm.opt.in.threshold" setting (10000 when unset), and the range covers more than 12
		// months. With a begin date in the first month and an end date 14 months later, between is
		// 14 + 1 = 15, which qualifies. With no org selected there are no orgIds and AlgoX is not
		// chosen.
		if (orgIds != null && orgIds.size() >= Integer.parseInt(inThreshold) && between > 12) {
			// Later code checks only that this key exists, never its value.
			paramMap.put("isAlgox", true);
		}
	}

	/**
	 * 住宿概览 执行
	 */
	private static void dealHotelExpenseIndex(IDataModel model, IPageCache pageCache) throws Exception {
		// Hotel, train, all-expense and year-on-year units follow the same flow as the plane unit:
		// build parameters, check AlgoX, then executeFun with unit-specific key suffixes.
		Map<String, Object> paramMap = getParamMap(model);
		putAlgoxFlag(paramMap);
		executeFun(paramMap, new HotelDataProcessHandle(paramMap), "hotel_task_percent", "hotel_result", "OVER_HOTEL", pageCache);
	}

	/**
	 * 火车概览 执行
	 */
	private static void dealTrainExpenseIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		// 查询算法优化
	    putAlgoxFlag(paramMap);
		executeFun(paramMap, new TrainDataProcessHandle(paramMap), "train_task_percent", "train_result", "OVER_TRAIN", pageCache);
	}

	/**
	 * 机票用车排行 执行
	 */
	private static void dealVehicleExpenseIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		// There is no putAlgoxFlag call here, so isAlgox is never present and the vehicle handle
		// always runs execute.
		executeFun(paramMap, new VehicleDataProcessHandle(paramMap), "vehicle_task_percent", "vehicle_result", "OVER_VEHICLE", pageCache);
	}

	/**
	 * 费用分摊 执行
	 */
	private static void dealTripExpenseSpreadIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);

		// 进度条的索引
		paramMap.put("percentKey", RequestContext.get().getCurrUserId() + "_expense_task_percent");
		paramMap.put("resultKey", RequestContext.get().getCurrUserId() + "_trip_expense_result");
		paramMap.put("overFlag", RequestContext.get().getCurrUserId() + "_OVER_EXPENSE_SPREAD");

		// rootOrg must be non-null here; with no org selected, toString throws
		// NullPointerException before any query runs. The orgIds that getParamMap resolved,
		// possibly from cache, are replaced by a fresh tree walk with the Boolean.TRUE flag.
		Object rootOrg = paramMap.get("rootOrg");
		// 获取组织构建器实例
		OrgTreeBuilder treeBuilder = OrgTreeBuilder.getInstance();
		// true 查询所有下级
		Set<Long> orgIds = treeBuilder.getChildById(Long.parseLong(rootOrg.toString()), treeBuilder, Boolean.TRUE);
		//查询所有下级
		paramMap.put("orgIds", orgIds);
		DataProcessHandle tripExpenseSpreadDataProcessHandle = new TripExpenseSpreadDataProcessHandle(paramMap);
		tripExpenseSpreadDataProcessHandle.setPageCache(pageCache);
		// Runs directly rather than through executeFun, so isAlgox is never consulted and
		// executeAlgoX is never used for this unit.
		tripExpenseSpreadDataProcessHandle.execute();
	}

	/**
	 * 全部费用 执行
	 */
	private static void dealAllExpenseIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		putAlgoxFlag(paramMap);
		executeFun(paramMap, new TripAllExpenseAndRankDataProcessHandle(paramMap), "all_expense_task_percent", "all_expense_result", "OVER_ALL_EXPENSE", pageCache);
	}

	/**
	 * 同比分析 执行
	 */
	private static void dealYOYIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		putAlgoxFlag(paramMap);
		// With no org selected this is not the root org.
		Object orgId = paramMap.get("rootOrg");
		// 非顶级组织，无需算法优化
		if (Objects.equals(orgId, OrgUnitServiceHelper.getRootOrgId())) {
			// The root org forces AlgoX even when putAlgoxFlag left it unset. For any other org,
			// the outcome of putAlgoxFlag stands.
			paramMap.put("isAlgox", true);
		}
		executeFun(paramMap, new TripYearBasicAnlyDataProcessHandle(paramMap), "yoy_task_percent", "yoy_result", "OVER_YOY", pageCache);
	}

	/**
	 * 行程地图 执行
	 */
	private static void dealTripJourneyIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		// 删除其他无用缓存
		List<String> needRemoveKeys = CacheManager.getRedisCache().getKeysWithPrefix(RequestContext.get().getCurrUserId() + "_");
		long currUserId = RequestContext.get().getCurrUserId();
		String prefix = currUserId + "_";
		String[] overFlag = {prefix + "OVER_PLANE",prefix + "OVER_HOTEL",prefix + "OVER_TRAIN",prefix + "OVER_VEHICLE",prefix + "OVER_ALL_EXPENSE",prefix + "OVER_EXPENSE_SPREAD",prefix + "OVER_MAP",prefix + "OVER_YOY"};
	    List<String> overFlagKeys = Arrays.asList(overFlag);
		String percentKey = currUserId + "_map_task_percent";
		// removeIf drops from the list the keys to keep: anything outside the user prefix, the
		// eight finish flags and the map progress key. CacheManager.remove then deletes every
		// other listed key of this user, such as earlier result and progress entries.
		needRemoveKeys.removeIf(needRemoveKey -> !needRemoveKey.startsWith(currUserId + "_") || overFlagKeys.contains(needRemoveKey) || percentKey.equals(needRemoveKey));
		CacheManager.remove(needRemoveKeys);

		paramMap.put("percentKey", percentKey);
		paramMap.put("resultKey", currUserId + "_map_result");
		paramMap.put("overFlag", prefix + "OVER_MAP");

		String sql = "select FCITYNAME,FLONGITUDE,FLATITUDE from T_ER_LON_LAT";

		List<ThreeTuple<String, String, String>> dataList =  Lists.newArrayList();

		// Every row of the coordinate table is loaded as string triples of city name, longitude
		// and latitude. The callback returns null because the rows are collected into dataList
		// rather than returned.
		DB.query(DBRoute.of("er"), sql, resultSet -> {
			while (resultSet.next()) {
				String cityName = resultSet.getString("FCITYNAME");
				String lon = resultSet.getString("FLONGITUDE");
				String lat = resultSet.getString("FLATITUDE");
				dataList.add(new ThreeTuple<>(cityName, lon, lat));
			}
			return null;
		});

		paramMap.put("latAndLon", dataList);
		DataProcessHandle tripTravelDataProcessHandle = new TripTravelDataProcessHandle(paramMap);
		tripTravelDataProcessHandle.setNeedCache(Boolean.FALSE);
		tripTravelDataProcessHandle.setPageCache(pageCache);
		// With isReal present the map runs at once; otherwise it waits one second first. The
		// finally block runs execute even when the sleep is interrupted, and the catch's return
		// only takes effect after that execute finishes.
		if (paramMap.containsKey("isReal")) {
			tripTravelDataProcessHandle.execute();
		} else {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
				return;
			}finally {
				tripTravelDataProcessHandle.execute();
			}
		}
	}

	/**
	 * Adds three per-user keys to the map the handle was built with. For user 1001's plane unit
	 * they become 1001_plane_task_percent, 1001_plane_result and 1001_OVER_PLANE. The page cache
	 * is set before either execution path runs.
	 */
	private static void executeFun(Map<String, Object> paramMap, DataProcessHandle dataProcessHandle, String percentKey, String resultKey, String overFlag, IPageCache pageCache) throws Exception {
		String prefix = RequestContext.get().getCurrUserId() + "_";
		paramMap.put("percentKey", prefix + percentKey);
		paramMap.put("resultKey", prefix + resultKey);
		paramMap.put("overFlag", prefix + overFlag);
		dataProcessHandle.setPageCache(pageCache);
		if (paramMap.containsKey("isAlgox")) {
			dataProcessHandle.executeAlgoX();
		} else {
			dataProcessHandle.execute();
		}
	}

	/**
	 * 机票消费概览 执行
	 */
	private static void dealTripPlaneExpenseIndex(IDataModel model, IPageCache pageCache) throws Exception {
		// 获取查询条件
		Map<String, Object> paramMap = getParamMap(model);
		// Widens short ranges to a full year ending at the selected end date. The user's own begin
		// date is kept under originBeginDate.
		Date beginDate = (Date)paramMap.get("beginDate");
		// 保留所选的原始开始日期
		paramMap.put("originBeginDate", beginDate);
		Date endDate = (Date)paramMap.get("endDate");
		LocalDate localBeginDate = TripBoardsUtil.convertDateToLocalDate(beginDate);
		LocalDate localEndDate = TripBoardsUtil.convertDateToLocalDate(endDate);

		// 计算两个日期之间的相隔月份的数据
		long between = ChronoUnit.MONTHS.between(localBeginDate, localEndDate) + 1;
		// 所选月份不足一年时，将开始日期往前推，使查询范围满12个月
		if (between < 12) {
			// Example: a begin in month M and an end in month M+2 give between 3. monthsToAdd is
			// then 9, so the begin date moves back 9 months, making 9 + 3 = 12 months inclusive.
			// Ranges of 12 months or more are left as selected. Calendar.getInstance uses the
			// default time zone and locale.
			long monthsToAdd = 12 - between;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(beginDate);
			calendar.add(Calendar.MONTH, (int) (-monthsToAdd));
			paramMap.put("beginDate", calendar.getTime());
		}

		// Dropping isReal means this handle never sees the real-time flag, whatever getParamMap
		// decided. With no putAlgoxFlag call, isAlgox is never set, so execute is used.
		paramMap.remove("isReal");
		// 执行
		executeFun(paramMap, new TripPlaneCostsOverViewDataProcessHandle(paramMap), "trip_plane_expense_percent", "trip_plane_expense_plane_result", "OVER_TRIP_PLANE_EXPENSE", pageCache);
	}

	/**
	 * 特殊行为分析 执行
	 */
	private static void dealTripPlaneReversalIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		// Every plane unit from here on follows this same pattern. isReal is discarded, and since
		// putAlgoxFlag is not called, executeFun always takes the execute path.
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneChangeAndRefundAnalyseDataProcessHandle(paramMap), "trip_plane_reversal_percent", "trip_plane_reversal_result", "OVER_TRIP_PLANE_REVERSAL", pageCache);
	}

	/**
	 * 金额分析 执行
	 */
	private static void dealTripPlaneAmountIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneAmountDataProcessHandle(paramMap), "trip_plane_amount_percent", "trip_plane_amount_result", "OVER_TRIP_PLANE_AMOUNT", pageCache);
	}

	/**
	 * 起飞时间分析 执行
	 */
	private static void dealTripPlaneTakeOfftimeIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneTakeOffTimeDataProcessHandle(paramMap), "trip_plane_takeofftime_percent", "trip_plane_takeofftime_result", "OVER_TRIP_PLANE_TAKEOFFTIME", pageCache);
	}

	/**
	 * 平均折扣 执行
	 */
	private static void dealTripPlaneAverageDiscountIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneAverageDiscountDataProcessHandle(paramMap), "trip_plane_discount_percent", "trip_plane_discount_result", "OVER_TRIP_PLANE_AVERAGE_DISCOUNT", pageCache);
	}

	/**
	 * 提前预定 执行
	 */
	private static void dealTripPlaneBookInAdvancedIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneBookInAdvanceDataProcessHandle(paramMap), "trip_plane_bookinadvanced_percent", "trip_plane_bookinadvanced_result", "OVER_TRIP_PLANE_BOOKINADVANCED", pageCache);
	}

	/**
	 * 热门航线分析 执行
	 */
	private static void dealTripPlanePopularAirIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlanePopularAirDataProcessHandle(paramMap), "trip_plane_popular_air_percent", "trip_plane_popularair_result", "OVER_TRIP_PLANE_POPULARAIR ", pageCache);
	}

	/**
	 * 全价票比例 执行
	 */
	private static void dealTripPlaneFullTicketIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneFullTicketDataProcessHandle(paramMap), "trip_plane_fullticket_percent", "trip_plane_fullticket_result", "OVER_TRIP_PLANE_FULLTICKET", pageCache);
	}

	/**
	 * 部门花销分析 执行
	 */
	private static void dealTripPlaneDeptRankIndex(IDataModel model, IPageCache pageCache) throws Exception {
		Map<String, Object> paramMap = getParamMap(model);
		paramMap.remove("isReal");
		executeFun(paramMap, new TripPlaneDeptRankDataProcessHandle(paramMap), "trip_plane_deptrank_percent", "trip_plane_deptrank_result", "OVER_TRIP_PLANE_DEPTRANK", pageCache);
	}
}
