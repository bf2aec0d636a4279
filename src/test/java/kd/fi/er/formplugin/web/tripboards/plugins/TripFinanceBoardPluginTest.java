/*
 * Drives the finance trip board form end to end against entities loaded into Store, and also
 * unit-tests its data handles and its rate helper directly. Before each test, load fills the STORE
 * template with plane, hotel, train and vehicle bills dated last month, the same month a year
 * before and this month. It then runs the order summary task and the org tree task, in that order,
 * so that summaries and the cached org tree both exist before any view opens. The form tests open
 * the board as user 7 and read control records. The handle tests go through run, which keys every
 * percent, result and completion flag under "7_" and waits on the pool before reading.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.fi.er.business.trip.task.tripboards.BuildOrgNodeTask;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.dataprocesshandle.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripAllExpenseAndRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;
import standin.FormView;
import standin.Host;
import standin.PageCache;
import standin.Pool;
import standin.Store;
import standin.Values;

/** The finance board form over bills of last month, of the same month a year before and of this month. */
class TripFinanceBoardPluginTest {

	/**
	 * Five orgs sit under root 100 in view 1: companies 200 and 300, each with one department. The
	 * rows of view 15 cover only the 200 branch. User 7 may see every org, while user 8 holds only
	 * 200 and 201. The four %s slots take the bill arrays that load builds, in the order plane,
	 * hotel, train, vehicle.
	 */
	private static final String STORE = """
			{"context": {"userId": 7, "orgId": 100},
			 "entities": {
			 "bos_org": [{"id": 100, "name": "集团"}, {"id": 200, "name": "华东公司"}, {"id": 201, "name": "华东财务部"},
			  {"id": 300, "name": "华北公司"}, {"id": 301, "name": "华北研发部"}],
			 "bos_org_structure": [{"id": 1, "org": 100, "parent": 0, "view": 1, "fullname": "集团"},
			  {"id": 2, "org": 200, "parent": 100, "view": 1, "fullname": "集团_华东公司"}, {"id": 3, "org": 201, "parent": 200, "view": 1, "fullname": "集团_华东公司_华东财务部"},
			  {"id": 4, "org": 300, "parent": 100, "view": 1, "fullname": "集团_华北公司"}, {"id": 5, "org": 301, "parent": 300, "view": 1, "fullname": "集团_华北公司_华北研发部"},
			  {"id": 6, "org": 200, "parent": 100, "view": 15, "fullname": "集团_华东公司"}, {"id": 7, "org": 201, "parent": 200, "view": 15, "fullname": "集团_华东公司_华东财务部"}],
			 "bos_app": [{"id": 7001, "number": "em"}],
			 "perm_userorg": [{"id": 1, "user": 7, "allorg": true}, {"id": 2, "user": 8, "org": 200}, {"id": 3, "user": 8, "org": 201}],
			 "er_lon_lat": [{"id": 1, "cityname": "北京", "longitude": "116.40", "latitude": "39.90"}, {"id": 2, "cityname": "成都", "longitude": "104.07", "latitude": "30.67"}],
			 "er_planebill": [%s],
			 "er_hotelbill": [%s],
			 "er_trainbill": [%s],
			 "er_vehiclebill": [%s]}}
			""";

	/** First day of last month, the default period. */
	private static final LocalDate LAST = LocalDate.now().minusMonths(1).withDayOfMonth(1);

	/**
	 * Renders each row through the entity's bill template and joins the results with commas, so an
	 * empty rows array yields an empty JSON array in STORE.
	 */
	private static String bills(Function<Object[], String> bill, Object[]... rows) {
		List<String> list = new ArrayList<>();
		for (Object[] row : rows) {
			list.add(bill.apply(row));
		}
		return String.join(",", list);
	}

	/** A bill: id, company, dept, amount, date; the time field and traveller named per entity. */
	private static Object[] b(int id, int com, int dep, int amount, LocalDate day) {
		// The order matters, because common reads index 0 as the id, 1 the company, 2 the
		// department, 3 the amount and 4 the date.
		return new Object[] {id, com, dep, amount, day};
	}

	private static String common(Object[] r, String time, String traveller) {
		// Every bill type shares these fields: the service fee is always 10 and the time is the
		// day at 08:00:00. The traveller id is 10 plus the company divided by 100 in integer
		// arithmetic, so company 200 gives 12 and company 300 gives 13.
		return String.format("\"id\": %d, \"expcommitcomnum\": %d, \"expcommitdepnum\": %d, \"totalamount\": %d, \"servicefee\": 10, \"%s\": \"%s 08:00:00\", \"%s\": {\"id\": %d, \"name\": \"u\"}",
				r[0], r[1], r[2], r[3], time, r[4], traveller, 10 + (int) r[1] / 100);
	}

	@BeforeEach
	void load() throws Exception {
		// Bills are dated LAST, LAST a year earlier, or the first of this month. That lets the
		// tests compare last month with the same month a year before, and lets the widened periods
		// pick up this month.
		LocalDate year = LAST.minusYears(1);
		LocalDate now = LocalDate.now().withDayOfMonth(1);
		// Last month's planes are 1000 (company 200) and 1500 (company 300), for 2500. The year
		// before has 2000. Every ticket is a USED original flying 北京 to 成都, and er_lon_lat holds
		// coordinates for both cities.
		String planes = bills(r -> "{" + common(r, "takeofftime", "sourcetravelerid") + ", \"endorsementamount\": 0, \"refundamount\": 0, \"ticketstatus\": \"USED\","
				+ " \"ordertype\": \"O\", \"discount\": 80, \"fromcityname\": \"北京\", \"tocityname\": \"成都\", \"ordernum\": \"N" + r[0] + "\"}",
				b(1, 200, 201, 1000, LAST), b(2, 300, 301, 1500, LAST.plusDays(9)), b(3, 300, 301, 700, LAST.minusMonths(2)), b(4, 200, 201, 2000, year),
				b(5, 200, 201, 900, now));
		// Hotels are 800 last month against 400 a year before, which gives the 100% rise, plus 500
		// this month.
		String hotels = bills(r -> "{" + common(r, "checkindate", "sourcetravelerid") + ", \"unbookfee\": 0, \"ordertype\": \"O\", \"cityname\": \"北京\"}",
				b(11, 200, 201, 800, LAST), b(12, 200, 201, 400, year), b(13, 200, 201, 500, now));
		// Trains are 550 in both compared months, so the train arrow stays empty.
		String trains = bills(r -> "{" + common(r, "departtime", "passeger") + ", \"refundamount\": 0, \"ordertype\": \"O\", \"arrivecity\": \"成都\"}",
				b(21, 200, 201, 550, LAST), b(22, 200, 201, 550, year), b(23, 200, 201, 300, now));
		// Vehicles are 60 for 30 km last month, 30 a year before and 40 this month.
		String vehicles = bills(r -> "{" + common(r, "usetime", "passeger") + ", \"orderstatus\": \"Successful\", \"distance\": 30, \"vehicletype\": 1}",
				b(31, 300, 301, 60, LAST), b(32, 300, 301, 30, year), b(33, 300, 301, 40, now));
		// The bills must be stored before the summary task runs, because the monthly summaries
		// that the default and six-month queries read are built from them.
		Store.load(JSON.parseObject(String.format(STORE, planes, hotels, trains, vehicles)));
		RequestContext.reset();
		Host.run("task", List.of(OrderSummaryTask.class.getName()));
		// the platform's schedule keeps the org tree in the distributed cache
		Host.run("task", List.of(BuildOrgNodeTask.class.getName()));
	}

	private static String text(FormView view, String key) {
		return (String) view.getControl(key).record().get("text");
	}

	private static Object record(FormView view, String key, String name) {
		return view.getControl(key).record().get(name);
	}

	/**
	 * Every form test opens the finance board. The type decides which orgs the org picker offers.
	 */
	private static FormView open(String type) {
		return FormView.open("er_trip_boards_finance", Map.of("type", type));
	}

	@Test
	void opensOnLastMonthAndTheRootOrgWithThePickerOfItsType() {
		// With no period passed in, the form defaults to the first through the last day of last
		// month and to root org 100. The end date's picker cannot go past today.
		FormView view = open("Finance");

		assertEquals(LAST.toString(), Values.formatDate(view.getModel().getDataEntity().getDate("dataperiod_startdate")).substring(0, 10));
		assertEquals(LAST.plusMonths(1).minusDays(1).toString(), Values.formatDate((java.util.Date) view.getModel().getValue("dataperiod_enddate")).substring(0, 10));
		assertEquals(100L, view.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
		assertEquals(LocalDate.now().toString(), Values.formatDate((java.util.Date) record(view, "dataperiod_enddate", "maxDate")));

		// a user with two orgs of one company, working in the other company
		Store.context().put("userId", 8);
		Store.context().put("orgId", 300);
		// Reset so that the views opened below pick up user 8 and org 300 instead of 7 and 100.
		RequestContext.reset();
		// Each type opens a fresh view and defaults to org 200, yet the choices differ. Normal
		// offers the working company's branch 300 and 301, Finance offers the user's own 200 and
		// 201, and Manage offers all five orgs of view 1.
		Map<String, String> ranges = new HashMap<>();
		for (String type : List.of("Normal", "Manage", "Finance")) {
			FormView picker = open(type);
			assertEquals(200L, picker.getModel().getDataEntity().getDynamicObject("org").getLong("id"), "the shortest path among the user's orgs");
			picker.f7("org");
			JSONObject f7 = (JSONObject) picker.print().getJSONArray("f7").get(0);
			ranges.put(type, f7.getJSONArray("choices").toString());
			assertFalse(f7.getBooleanValue("multiSelect"));
		}
		assertEquals("[\"300 华北公司\",\"301 华北研发部\"]", ranges.get("Normal"));
		assertEquals("[\"200 华东公司\",\"201 华东财务部\"]", ranges.get("Finance"));
		assertEquals(5, JSON.parseArray(ranges.get("Manage")).size());
	}

	@Test
	void queriesTheEightStepsFromSummariesBillsAndTheBatch() throws Exception {
		// Opening runs the first query at once, so by the time of the assertions every bar has
		// stopped and the query button is enabled again.
		FormView view = open("Finance");

		for (String bar : List.of("plane_expense_progressbar", "v_expense_progressbar", "map_progressbar", "yoy_progressbar")) {
			assertFalse(((ProgressBar) view.getControl(bar)).isRunning(), bar);
		}
		assertEquals(true, record(view, "querydata", "enable"));
		assertEquals(Map.of("itime", 2700), record(view, "all_expense_progressbar", "metadata"));
		assertEquals(Map.of("itime", 5000), record(view, "yoy_progressbar", "metadata"));
		// last month against the same month a year before
		assertEquals("2,500.00", text(view, "p_month_amount"));
		// Planes rise (2500 − 2000) / 2000 = 25% and hotels (800 − 400) / 400 = 100%. Trains at
		// 550 against 550 show no arrow.
		assertEquals("↑", text(view, "p_month_arrow"));
		assertEquals("25.00%", text(view, "p_month_rate"));
		assertEquals("800.00", text(view, "h_month_amount"));
		assertEquals("100.00%", text(view, "h_month_rate"));
		assertEquals("", text(view, "t_month_arrow"), "the same as a year before");
		Map<?, ?> spread = (Map<?, ?>) record(view, "trip_expense_custom", "data");
		// The center total is 2500 + 800 + 550 + 60 = 3910.
		assertEquals("3,910.00", spread.get("centerText"), "plane, hotel, train and vehicle");
		JSONObject rank = JSON.parseObject(JSON.toJSONString(record(view, "all_expense_bar", "data")));
		// Company 200 totals 1000 + 800 + 550 = 2350 and company 300 totals 1500 + 60 = 1560. Each
		// department holds all of its company's bills, so it repeats the company's sum, and each
		// company is followed by its department.
		assertEquals(List.of("华东公司", "华东财务部", "华北公司", "华北研发部"), rank.getJSONObject("yAxis").getJSONArray("data").toJavaList(String.class));
		assertEquals(List.of(2350.0, 2350.0, 1560.0, 1560.0), rank.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJavaList(Double.class));
		// the root org's year-on-year chart comes from the batch engine
		JSONObject yoy = JSON.parseObject(JSON.toJSONString(record(view, "expense_pre_anlybar", "data")));
		// At index 11 the current series holds 3910 and series 0 holds the year-before 2000 + 400
		// + 550 + 30 = 2980.
		assertEquals(3910, yoy.getJSONArray("series").getJSONObject(1).getJSONArray("data").getIntValue(11));
		assertEquals(2980, yoy.getJSONArray("series").getJSONObject(0).getJSONArray("data").getIntValue(11));
		JSONObject overview = JSON.parseObject(JSON.toJSONString(record(view, "traveloverview", "data")));
		assertEquals("[\"104.07\",\"30.67\"]", overview.getJSONObject("lineData").getJSONObject("geoCoord").getString("成都"));
		assertEquals(List.of(), CacheManager.getRedisCache().getKeysWithPrefix("OVER_"), "every step's completion flag is the user's own");
		// a vehicle percent of 100 that comes before its result is kept until the result is there
		view.getPageCache().put("7_vehicle_task_percent", "100");
		// A separate plugin bound to the same view handles one vehicle progress event. The key is
		// then removed so that later queries start without the planted percent.
		TripFinanceBoardPlugin plugin = new TripFinanceBoardPlugin();
		plugin.setView(view);
		plugin.handleProgressBarEvent("v_expense_progressbar", new ProgressEvent(view.getControl("v_expense_progressbar")));
		assertEquals("100", view.getPageCache().get("7_vehicle_task_percent"));
		view.getPageCache().remove("7_vehicle_task_percent");

		// a past six-month period: the summaries of those months
		view.set("dataperiod_startdate", LAST.minusMonths(5).toString());
		// Only the start moves, so the end stays on last month's last day. Planes over those six
		// months are 700 + 1000 + 1500 = 3200.
		view.item("querydata");
		assertEquals("3,200.00", text(view, "p_month_amount"));
		// from the second day of last month to today: the bills themselves, whole months
		view.set("dataperiod_startdate", LAST.plusDays(1).toString());
		view.set("dataperiod_enddate", LocalDate.now().toString());
		// The bills are taken by whole months. Planes are 1000 + 1500 + 900 = 3400 even though the
		// first of last month lies before the start, and hotels are 800 + 500 = 1300.
		view.item("querydata");
		assertEquals("3,400.00", text(view, "p_month_amount"));
		assertEquals("1,300.00", text(view, "h_month_amount"));
		// a company's year-on-year chart from its summaries: a value under each of the twelve months
		view.set("org", 200L);
		// The period now reaches this month, and index 10 is asserted to hold company 200's 2350:
		// plane 1000, hotel 800 and train 550 of last month.
		view.item("querydata");
		JSONArray series = JSON.parseObject(JSON.toJSONString(record(view, "expense_pre_anlybar", "data"))).getJSONArray("series");
		assertEquals(List.of(12, 12), List.of(series.getJSONObject(0).getJSONArray("data").size(), series.getJSONObject(1).getJSONArray("data").size()));
		assertEquals(2350, series.getJSONObject(1).getJSONArray("data").getIntValue(10), "last month's own total");
	}

	@Test
	void redrawsSwitchesCleansUpAndRefusesBadQueries() throws Exception {
		FormView view = open("Finance");
		// The company grouping redraws the bar from the JSON that the page cache keeps under
		// "company", giving 2350 for 200 and 1560 for 300.
		view.change("orgchange", "company");
		JSONObject company = JSON.parseObject(JSON.toJSONString(record(view, "all_expense_bar", "data")));
		assertEquals(JSON.parseObject(view.getPageCache().get("company")), company);
		assertEquals(List.of(2350.0, 1560.0), company.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJavaList(Double.class), "each company's own total");
		// The popular routes button hides the overview map and shows the route line.
		view.listbox("listboxap", "popularroutesbtn");
		assertEquals(false, record(view, "traveloverview", "visible"));
		assertEquals(true, record(view, "customline", "visible"));
		// Queries leave their results as er_index_result rows keyed with the "7_" prefix, and
		// closing the view deletes every one of them.
		assertTrue(Store.rows("er_index_result").stream().anyMatch(r -> r.getString("cachekey").startsWith("7_TRIP_FINANCE_DATA_")));
		view.close();
		assertTrue(Store.rows("er_index_result").isEmpty());

		view = open("Finance");
		// Each refused query adds one tip. First the start is moved to thirteen months before the
		// end, then the end date is emptied. Last the org is emptied while the end date is still
		// empty, and only the org tip appears, so the org is checked before the dates.
		view.set("dataperiod_startdate", LAST.minusMonths(12).toString());
		view.item("querydata");
		view.set("dataperiod_enddate", null);
		view.item("querydata");
		view.set("org", null);
		view.item("querydata");
		assertEquals("[{\"type\":\"tip\",\"text\":\"日期跨度不可超过一年。\"},{\"type\":\"tip\",\"text\":\"请选择日期范围。\"},{\"type\":\"tip\",\"text\":\"请选择组织。\"}]",
				JSON.toJSONString(view.notifications()));
		assertEquals(true, record(view, "querydata", "enable"), "no query ran");
		// a unit run with no org selected queries without an org filter
		view.set("dataperiod_startdate", LAST.toString());
		view.set("dataperiod_enddate", LAST.plusMonths(1).minusDays(1).toString());
		// With the period set back but the org still empty, the plane unit runs on the pool; once
		// the pool is awaited, its percent is 100.
		DataProcessUtils.processingUnit(view.getModel(), "PLANE", view.getPageCache());
		Pool.awaitAll(60);
		assertEquals("100", view.getPageCache().get("7_plane_task_percent"));
	}

	@Test
	void jumpsToThePlaneBoardWithOrgAndPeriod() {
		FormView view = open("Finance");
		// The jump opens the plane board in a new main tab and passes the Finance type, root org
		// 100 and the view's own two period dates.
		view.click("jumpplane");

		JSONObject opened = (JSONObject) view.print().getJSONArray("formsOpened").get(0);
		assertEquals("er_trip_boards_plane", opened.getString("formId"));
		assertEquals("MainNewTabPage", String.valueOf(opened.get("showType")));
		Map<?, ?> params = (Map<?, ?>) opened.get("customParams");
		assertEquals("Finance", params.get("type"));
		assertEquals(100L, params.get("rootOrg"));
		assertEquals(view.getModel().getValue("dataperiod_startdate"), params.get("dataperiod_startdate"));
		assertEquals(view.getModel().getValue("dataperiod_enddate"), params.get("dataperiod_enddate"));
	}

	@Test
	void ratesAndArrowsCompareWithTheEarlierPeriod() {
		Map<String, Object> result = new HashMap<>();
		// The earlier value comes first and the current one second: (150 − 200) / 200 gives down
		// with 25.00%, and (150 − 100) / 100 gives up with 50.00%.
		TripBoardsUtil.dealRateResult(result, 200, 150, "a", "r");
		assertEquals(List.of("down", "25.00%"), List.of(result.get("a"), result.get("r")));
		TripBoardsUtil.dealRateResult(result, 100, 150, "a", "r");
		assertEquals(List.of("up", "50.00%"), List.of(result.get("a"), result.get("r")));
		TripBoardsUtil.dealRateResult(result, 100, 100, "a", "r");
		assertEquals(List.of("eq", "0.00%"), List.of(result.get("a"), result.get("r")));
		// An earlier value of zero or "-" leaves no base to divide by, so the rate shows "-".
		TripBoardsUtil.dealRateResult(result, 0, 100, "a", "r");
		assertEquals(List.of("null", "-"), List.of(result.get("a"), result.get("r")), "nothing to compare with");
		TripBoardsUtil.dealRateResult(result, "-", 100, "a", "r");
		assertEquals("-", result.get("r"));
	}

	/** The handle's params for last month over the whole group, from bills when real. */
	private static Map<String, Object> params(boolean real) {
		// The period is last month's first to last day over root 100 and all five orgs. isReal is
		// put in only when real is true.
		Map<String, Object> param = new HashMap<>();
		param.put("beginDate", Values.toDate(LAST));
		param.put("endDate", Values.toDate(LAST.plusMonths(1).minusDays(1)));
		param.put("rootOrg", 100L);
		param.put("orgIds", new TreeSet<>(Set.of(100L, 200L, 201L, 300L, 301L)));
		if (real) {
			param.put("isReal", "true");
		}
		return param;
	}

	private static JSONObject run(DataProcessHandle handle, String name, boolean batch) throws Exception {
		// All three keys carry "7_" and the given name, so two runs under one name read and write
		// the same percent, result and flag.
		handle.getParam().put("percentKey", "7_" + name + "_percent");
		handle.getParam().put("resultKey", "7_" + name + "_result");
		handle.getParam().put("overFlag", "7_OVER_" + name);
		// A fresh page cache for each run keeps earlier runs' percents out of the assertion below.
		handle.setPageCache(new PageCache());
		if (batch) {
			handle.executeAlgoX();
		} else {
			handle.execute();
		}
		// The result is read from the shared data cache only after awaitAll, and by then the
		// percent must have reached 100.
		Pool.awaitAll(60);
		JSONObject result = JSON.parseObject(CacheManager.getSimpleDataCache("7_" + name + "_result", String.class));
		assertEquals("100", handle.getPageCache().get("7_" + name + "_percent"), name);
		return result;
	}

	@Test
	void rankingKeepsTheTenLargestOrgsWithTheirComparison() {
		Map<String, Object> param = params(true);
		Set<Long> orgIds = new TreeSet<>();
		param.put("orgIds", orgIds);
		// Each key and its _compare entry share one list, so every org's comparison equals its own
		// value.
		Map<String, List<Object>> data = new HashMap<>();
		for (String key : TripAllExpenseAndRankDataProcessHandle.KEYS) {
			data.put("7" + key, new ArrayList<>());
			data.put("7" + key + "_compare", data.get("7" + key));
		}
		// This builds eleven companies with totals from 100 to 1100. The ranking keeps the ten
		// largest in descending order, and org 1 with 100 drops out.
		for (long org = 1; org <= 11; org++) {
			orgIds.add(org);
			data.get("7_TRIP_FINANCE_DATA_PLANE").add(new LinkedHashMap<>(Map.of("expcommitcomnum", org, "expcommitdepnum", 0L, "totalamount", org * 100)));
		}
		TripAllExpenseAndRankDataProcessHandle handle = new TripAllExpenseAndRankDataProcessHandle(param);
		handle.dataHandle(data);

		JSONArray series = JSON.parseObject(JSON.toJSONString(handle.getDataResult())).getJSONObject("all").getJSONArray("series");
		List<Integer> largest = List.of(1100, 1000, 900, 800, 700, 600, 500, 400, 300, 200);
		assertEquals(largest, series.getJSONObject(0).getJSONArray("data").toJavaList(Integer.class));
		assertEquals(largest, series.getJSONObject(1).getJSONArray("data").toJavaList(Integer.class), "each ranked org's comparison");
	}

	@Test
	void batchPathGivesTheFiguresOfTheOtherPath() throws Exception {
		// as the board does before a query
		List<String> keys = new ArrayList<>();
		// Clearing the eight current and compare keys first means that the cached ranking sees
		// only what the runs below store.
		for (String type : List.of("PLANE", "HOTEL", "TRAIN", "VEHICLE")) {
			keys.add("7_TRIP_FINANCE_DATA_" + type);
			keys.add("7_TRIP_FINANCE_DATA_" + type + "_compare");
		}
		CacheManager.removeResultCache(keys);
		// the ranking reads what the four summary queries left in the cache
		run(new PlaneDataProcessHandle(params(false)), "plane", false);
		run(new HotelDataProcessHandle(params(false)), "hotel", false);
		run(new TrainDataProcessHandle(params(false)), "train", false);
		// 60 for 30 km, from the summaries of its company and its department
		assertEquals("2.00", run(new VehicleDataProcessHandle(params(false)), "vehicle", false).getJSONObject("data").getString("v_avmile_price"));
		// The cached path and the batch path must agree: 2350 for 200 and 201, and 1560 for 300
		// and 301, as on the form.
		JSONObject cached = run(new TripAllExpenseAndRankDataProcessHandle(params(false)), "rank", false);
		JSONObject batch = run(new TripAllExpenseAndRankDataProcessHandle(params(false)), "rank", true);
		assertEquals(cached.getJSONObject("all"), batch.getJSONObject("all"));
		assertEquals(List.of(2350.0, 2350.0, 1560.0, 1560.0), batch.getJSONObject("all").getJSONArray("series").getJSONObject(0).getJSONArray("data").toJavaList(Double.class));

		// Each real run reads bills, and the batch run with real off must return identical JSON:
		// plane 2500, hotel 800, train 550.
		JSONObject plane = run(new PlaneDataProcessHandle(params(true)), "plane", false);
		assertEquals("2,500.00", plane.getString("p_month_amount"));
		assertEquals(plane, run(new PlaneDataProcessHandle(params(false)), "plane", true));
		JSONObject hotel = run(new HotelDataProcessHandle(params(true)), "hotel", false);
		assertEquals("800.00", hotel.getString("h_month_amount"));
		assertEquals(hotel, run(new HotelDataProcessHandle(params(false)), "hotel", true));
		JSONObject train = run(new TrainDataProcessHandle(params(true)), "train", false);
		assertEquals("550.00", train.getString("t_month_amount"));
		assertEquals(train, run(new TrainDataProcessHandle(params(false)), "train", true));
		// a second run replaces the rows stored under its keys
		assertEquals(plane, run(new PlaneDataProcessHandle(params(true)), "plane", false));
		// Every cache key appears only once in er_index_result, so the repeated plane run left a
		// single row per key.
		List<String> stored = Store.rows("er_index_result").stream().map(r -> r.getString("cachekey")).toList();
		assertEquals(stored.size(), new TreeSet<>(stored).size(), stored.toString());
		assertEquals("2.00", run(new VehicleDataProcessHandle(params(true)), "vehicle", false).getJSONObject("data").getString("v_avmile_price"));
	}
}
