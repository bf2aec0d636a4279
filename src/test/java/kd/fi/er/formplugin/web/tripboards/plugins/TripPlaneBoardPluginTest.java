/*
 * Drives the plane trip board form over plane bills, and unit-tests its indicator handles on
 * hand-built summary rows. load stores eight bills, spread over the month before last, last month,
 * this month and next month, then runs the order summary task and the org tree task in turn. The
 * form tests open the board as a Finance board under root org 100, from a start date to today.
 * They read each chart's category axis and first series through chart, and labels through texts.
 * The handle tests build SummaryModel rows with row, pass the same list as both arguments of
 * handleRequest, and inspect the returned map or the page cache.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.ProgressBar;
import kd.fi.er.business.trip.task.tripboards.BuildOrgNodeTask;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneBookInAdvanceDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneChangeAndRefundAnalyseDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneDeptRankDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneFullTicketDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlanePopularAirDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneTakeOffTimeDataProcessHandle;
import standin.FormView;
import standin.Host;
import standin.PageCache;
import standin.Store;
import standin.Values;

/** The plane board form over plane bills of two months before, last month and this month, and its indicators' rules. */
class TripPlaneBoardPluginTest {

	/**
	 * Root 100 has company 200, with departments 201 and 202, and company 300, with department
	 * 301, all in view 1. The single %s slot takes the plane bills.
	 */
	private static final String STORE = """
			{"context": {"userId": 9, "orgId": 100},
			 "entities": {
			 "bos_org": [{"id": 100, "name": "集团"}, {"id": 200, "name": "华东公司"}, {"id": 201, "name": "华东财务部"},
			  {"id": 202, "name": "华东销售部"}, {"id": 300, "name": "华北公司"}, {"id": 301, "name": "华北研发部"}],
			 "bos_org_structure": [{"id": 1, "org": 100, "parent": 0, "view": 1, "fullname": "集团"},
			  {"id": 2, "org": 200, "parent": 100, "view": 1, "fullname": "集团_华东公司"}, {"id": 3, "org": 201, "parent": 200, "view": 1, "fullname": "集团_华东公司_华东财务部"},
			  {"id": 4, "org": 202, "parent": 200, "view": 1, "fullname": "集团_华东公司_华东销售部"},
			  {"id": 5, "org": 300, "parent": 100, "view": 1, "fullname": "集团_华北公司"}, {"id": 6, "org": 301, "parent": 300, "view": 1, "fullname": "集团_华北公司_华北研发部"}],
			 "er_planebill": [%s]}}
			""";

	private static final LocalDate LAST = LocalDate.now().minusMonths(1).withDayOfMonth(1);
	/**
	 * NOW is the first day of this month.
	 */
	private static final LocalDate NOW = LAST.plusMonths(1);
	/**
	 * These are the progress bars of the spending overview and the indicators, and each must have
	 * stopped once the view has opened.
	 */
	private static final String[] BARS = {"p_expense_progressbar", "p_reversal_progressbar", "p_amount_progressbar", "p_takeofftime_progressbar",
			"p_avediscount_progressbar", "p_bookinadvanced_progress", "p_popular_air_progressbar", "p_fullticket_progressbar", "p_deptrank_progresbar"};

	/** A bill: id, company, dept (also its traveller), airline, status, order type, discount, take-off, hours booked ahead, amount, change and refund fee. */
	private static String bill(int id, int com, int dep, String air, String status, String type, double discount, LocalDateTime takeoff, int ahead,
			int amount, int change, int refund) {
		// The order date is the take-off time minus the hours booked ahead. The traveller id
		// equals the department, and every bill flies 北京 to 成都 through one server.
		return String.format("{\"id\": %d, \"ordernum\": \"N%d\", \"parentordernum\": \"P%d\", \"server\": \"TONGCHENG\", \"expcommitcomnum\": %d, \"expcommitdepnum\": %d,"
				+ " \"sourcetravelerid\": {\"id\": %d, \"name\": \"u%d\"}, \"airlinename\": \"%s\", \"ticketstatus\": \"%s\", \"ordertype\": \"%s\", \"discount\": %s,"
				+ " \"takeofftime\": \"%s\", \"orderdate\": \"%s\", \"totalamount\": %d, \"servicefee\": 10, \"endorsementamount\": %d, \"refundamount\": %d,"
				+ " \"fromcityname\": \"北京\", \"tocityname\": \"成都\"}", id, id, id, com, dep, dep, dep, air, status, type, discount,
				Values.formatDate(Values.toDate(takeoff)), Values.formatDate(Values.toDate(takeoff.minusHours(ahead))), amount, change, refund);
	}

	@BeforeEach
	void load() throws Exception {
		// There is one refund, bill 3 with a fee of 260, and one change, bill 4 with 120. Bills 1,
		// 2, 5 and 6 are originals of type O, and bills 2 and 6 carry discount 100.
		String bills = String.join(",", bill(1, 200, 201, "东方航空", "USED", "O", 80, LAST.plusDays(4).atTime(8, 30), 74, 1000, 0, 0),
				bill(2, 200, 202, "南方航空", "USED", "O", 100, LAST.plusDays(9).atTime(14, 0), 288, 1800, 0, 0),
				bill(3, 300, 301, "国航", "REFUNDED", "T", 95, LAST.plusDays(14).atTime(21, 0), 24, 400, 0, 260),
				bill(4, 200, 201, "东方航空", "CHANGED", "G", 85, NOW.atTime(17, 45), 48, 300, 120, 0),
				bill(5, 300, 301, "国航", "USED", "O", 75, NOW.atTime(9, 10), 6, 900, 0, 0),
				bill(6, 200, 202, "南方航空", "UNUSED", "O", 100, NOW.atTime(2, 30), 22, 1700, 0, 0),
				// the first bill: its month's summary starts on its day
				bill(7, 200, 201, "东方航空", "USED", "O", 70, LAST.minusMonths(1).atTime(10, 0), 72, 500, 0, 0),
				// booked for next month, so this month gets its summary
				bill(8, 300, 301, "海南航空", "UNUSED", "O", 90, NOW.plusMonths(1).plusDays(7).atTime(9, 0), 480, 1200, 0, 0));
		// The bills must be stored before the summary task builds the monthly summaries that the
		// board reads.
		Store.load(JSON.parseObject(String.format(STORE, bills)));
		RequestContext.reset();
		Host.run("task", List.of(OrderSummaryTask.class.getName()));
		// the platform's schedule keeps the org tree in the distributed cache
		Host.run("task", List.of(BuildOrgNodeTask.class.getName()));
	}

	private static FormView open(LocalDate start) {
		// Opens the board under root 100 from the given start to today, passing the same
		// parameters that the finance board's jump passes.
		return FormView.open("er_trip_boards_plane", Map.of("type", "Finance", "rootOrg", 100L, "dataperiod_startdate", Values.toDate(start),
				"dataperiod_enddate", Values.toDate(LocalDate.now())));
	}

	private static Object record(FormView view, String key, String name) {
		return view.getControl(key).record().get(name);
	}

	private static JSONObject data(FormView view, String key) {
		return JSON.parseObject(JSON.toJSONString(record(view, key, "data")));
	}

	/** A chart's x (or y for a horizontal bar) axis and its first series. */
	private static String chart(FormView view, String key) {
		JSONObject chart = data(view, key);
		// The axis data and the series data are concatenated into one string for comparison.
		JSONObject axis = chart.getJSONObject("xAxis").containsKey("data") ? chart.getJSONObject("xAxis") : chart.getJSONObject("yAxis");
		return axis.getString("data") + chart.getJSONArray("series").getJSONObject(0).getString("data");
	}

	private static List<Object> texts(FormView view, String... keys) {
		List<Object> list = new ArrayList<>();
		Arrays.stream(keys).forEach(k -> list.add(record(view, k, "text")));
		return list;
	}

	private static String month(LocalDate day) {
		// Builds a month label from the year, 年, the month number without padding, and 月.
		return day.getYear() + "年" + day.getMonthValue() + "月";
	}

	@Test
	void queriesTheOverviewAndTheEightIndicators() {
		// Opening from last month queries at once. By the time of the assertions every bar has
		// stopped, and no key ending in _percent remains in the page cache.
		FormView view = open(LAST);

		for (String bar : BARS) {
			assertFalse(((ProgressBar) view.getControl(bar)).isRunning(), bar);
		}
		assertEquals(true, record(view, "querytripplanedata", "enable"));
		assertTrue(view.getPageCache().getAll().keySet().stream().noneMatch(k -> k.endsWith("_percent")), "every bar's percent is read and cleared");
		// the departments' used, unused and changed tickets since last month; the refund left out
		assertEquals("[\"华东销售部\",\"华东财务部\",\"华北研发部\"][3500.0,1300.0,900.0]", chart(view, "p_expense_bar"));
		// One change (120) and one refund (260), each divided by the four originals 1, 2, 5 and 6,
		// give 25.00.
		assertEquals(List.of("120.00", "1", "25.00", "260.00", "1", "25.00"),
				texts(view, "p_changes_loss", "p_changes_num", "p_changes_rate", "p_refund_loss", "p_refund_num", "p_refund_rate"));
		// The month axis begins with the month before last, where bill 7 lies, even though the
		// period starts last month.
		String months = JSON.toJSONString(List.of(month(LAST.minusMonths(1)), month(LAST), month(NOW)));
		assertEquals(months + "[0,1,0]", chart(view, "p_refund_line"));
		assertEquals(months + "[0,0,1]", chart(view, "p_change_line"));
		// Monthly amounts are 500; 1000 + 1800 + 400 = 3200; and 300 + 900 + 1700 = 2900.
		// Discounts are 70; (80 + 100) / 2 = 90 without the refunded 95; and (85 + 75 + 100) / 3 =
		// 86.67.
		assertEquals(months + "[500.00,3200.00,2900.00]", chart(view, "p_amount_line"));
		assertEquals(months + "[70.00,90.00,86.67]", chart(view, "p_averagediscount_line"));
		// The counted flights are bill 6 at 02:30, bills 1 and 5 at 08:30 and 09:10, bill 2 at
		// 14:00 and bill 4 at 17:45. The refunded 21:00 flight and the empty buckets are not
		// listed.
		assertEquals("[\"00:00 - 04:00\",\"08:00 - 12:00\",\"12:00 - 16:00\",\"16:00 - 20:00\"][1,2,1,1]", chart(view, "p_takeofftime_line"));
		// Six orders are spread over five lead buckets, and buckets with no orders are left out.
		assertEquals("[\"0-1\",\"1-2\",\"2-3\",\"3-4\",\"11-12\"][2,1,1,1,1]", chart(view, "p_bookinadvanced_bar"));
		assertEquals("3.83", record(view, "p_bookinadvanced_day", "text"));
		JSONArray airlines = data(view, "p_popularair_custom").getJSONArray("top3");
		// 国航 ranks third with 20.00%, which is one ticket, bill 5, out of the five tickets that
		// were not refunded.
		assertEquals(List.of("20.00%", "国航"), List.of(airlines.getJSONObject(2).get("percentage"), airlines.getJSONObject(2).get("airline")));
		// Only bills 2 and 6 have discount 100, and they make up the Full band that the view shows
		// first.
		assertEquals("[\"N2\",\"N6\"]", JSON.toJSONString(data(view, "p_fullticket_custom").getJSONArray("data").stream().map(o -> ((JSONObject) o).get("orderNum")).toList()));
		// Changes and refunds are counted per org across the top three and the other rows. Company
		// 200 and department 201 each get bill 4, and company 300 and department 301 each get bill
		// 3.
		Map<String, Integer> changes = new TreeMap<>();
		for (String part : List.of("top3", "others")) {
			data(view, "p_dept_retreat_custom").getJSONObject("changeAndRefund").getJSONArray(part)
					.forEach(o -> changes.put(((JSONObject) o).getString("deptName"), ((JSONObject) o).getInteger("orders")));
		}
		assertEquals("{华东公司=1, 华东财务部=1, 华东销售部=0, 华北公司=1, 华北研发部=1}", changes.toString());
	}

	@Test
	void requeriesSwitchesAndRefuses() {
		FormView view = open(LAST);
		// With the start on this month, last month's bills drop out, leaving 1700, 900 and 300 per
		// department.
		view.set("dataperiod_startdate", NOW.toString());
		view.item("querytripplanedata");

		assertEquals("[\"华东销售部\",\"华北研发部\",\"华东财务部\"][1700.0,900.0,300.0]", chart(view, "p_expense_bar"));
		// One change over the two originals, 5 and 6, makes 50.00, and there is no refund this
		// month.
		assertEquals(List.of("1", "50.00", "0"), texts(view, "p_changes_num", "p_changes_rate", "p_refund_num"));
		assertEquals("[\"N6\"]", JSON.toJSONString(data(view, "p_fullticket_custom").getJSONArray("data").stream().map(o -> ((JSONObject) o).get("orderNum")).toList()));

		// The dept grouping redraws from the JSON kept under "dept" in the page cache. The Seven
		// band then holds bill 5, at discount 75.
		view.change("orgchange", "dept");
		assertEquals(JSON.parseObject(view.getPageCache().get("dept")), data(view, "p_expense_bar"));
		view.change("discountchange", "Seven");
		assertEquals("N5", data(view, "p_fullticket_custom").getJSONArray("data").getJSONObject(0).get("orderNum"));
		// The list boxes switch which chart is visible: first the refund trend over the change
		// trend, then the booking-ahead ranking over the other two department charts.
		view.listbox("listbox_refund", "refundtrendbtn");
		assertEquals(List.of(true, false), List.of(record(view, "p_refund_line", "visible"), record(view, "p_change_line", "visible")));
		view.listbox("listbox_deptrank", "bookinadvancebtn");
		assertEquals(List.of(false, false, true), List.of(record(view, "p_dept_retreat_custom", "visible"),
				record(view, "p_dept_avediscount_custom", "visible"), record(view, "p_dept_bookinadvan_custom", "visible")));

		// refreshed is read before two refused queries, one with the org missing and one with the
		// end date missing after the org is set back. Each adds a tip and leaves the bar as it
		// was.
		Object refreshed = record(view, "p_expense_bar", "refreshed");
		view.set("org", null);
		view.item("querytripplanedata");
		view.set("org", 100L);
		view.set("dataperiod_enddate", null);
		view.item("querytripplanedata");
		assertEquals("[{\"type\":\"tip\",\"text\":\"请选择组织。\"},{\"type\":\"tip\",\"text\":\"请选择日期范围。\"}]", JSON.toJSONString(view.notifications()));
		assertEquals(refreshed, record(view, "p_expense_bar", "refreshed"), "no query ran");
	}

	/** One summary row: its org and type, the month it ends in, its order strings (id$amount$fee$change$refund$status$type$take-off$discount$days$period$airline) and other tags. */
	private static SummaryModel row(String org, String type, String other, String... orders) {
		// The other tags are parsed from JSON, or start empty when other is null, and the orders
		// are added under orderNumsAndAmount. Every row spans last month.
		JSONObject tag = other == null ? new JSONObject() : JSON.parseObject(other);
		tag.put("orderNumsAndAmount", Arrays.asList(orders));
		return new SummaryModel(1L, BigDecimal.ZERO, org, Values.toDate(LAST), Values.toDate(LAST.plusMonths(1).minusDays(1)), type, tag.toJSONString());
	}

	/** A summary row whose order list is null. */
	private static final SummaryModel NO_ORDERS = new SummaryModel(1L, BigDecimal.ZERO, "201", Values.toDate(LAST), Values.toDate(LAST), "dept", "{\"orderNumsAndAmount\": null}");

	@Test
	void changesRefundsAndAirlinesCountByStatusAndOrderType() {
		String used = "1$1000$0$0$0$USED$O$08:00 - 12:00$80$4$3-4$东方航空";
		// the company's and the department's rows list the same order once each
		List<SummaryModel> rows = List.of(row("200", "company", null, used, "2$300$0$120$0$CHANGED$G$x$85$2$1-2$东方航空", "3$400$0$0$260$REFUNDED$T$x$95$1$0-1$国航"),
				row("201", "dept", null, used, "4$500$0$0$0$UNUSED$O$x$90$1$0-1$南方航空", "5$100"), NO_ORDERS);

		// The used order is counted once even though both rows list it. "5$100", which carries
		// only an id and an amount, adds nothing, and neither does the null list of NO_ORDERS. The
		// originals are orders 1 and 4, so one change of 120 and one refund of 260 each make
		// 50.00.
		JSONObject figures = JSON.parseObject(JSON.toJSONString(new TripPlaneChangeAndRefundAnalyseDataProcessHandle().handleRequest(rows, rows, new PageCache())))
				.getJSONObject("flexData");
		// The title entries are stripped so that only the six figures are compared, in key order.
		assertEquals("{\"p_changes_loss\":120.00,\"p_changes_num\":1,\"p_changes_rate\":50.00,\"p_refund_loss\":260.00,\"p_refund_num\":1,\"p_refund_rate\":50.00}",
				JSON.toJSONString(new TreeMap<>(figures)).replaceAll(",\"p_\\w+_title\":\"[^\"]+\"", ""));
		// 东方航空 counts orders 1 and 2, and 南方航空 counts order 4. The refunded 国航 order is left out,
		// so 东方航空 has 2 of 3, which is 66.67%.
		JSONArray airlines = (JSONArray) ((Map<?, ?>) new TripPlanePopularAirDataProcessHandle().handleRequest(rows, rows, new PageCache())).get("top3");
		assertEquals("[{\"airline\":\"东方航空\",\"orders\":2,\"percentage\":\"66.67%\",\"rank\":1},{\"airline\":\"南方航空\",\"orders\":1,\"percentage\":\"33.33%\",\"rank\":2}]",
				JSON.toJSONString(airlines.stream().map(o -> new TreeMap<>((JSONObject) o)).toList()));
	}

	@Test
	void takeOffAndBookingPeriodsSortByTheirStart() {
		List<SummaryModel> rows = List.of(row("201", "dept", null, "1$1$0$0$0$USED$O$20:00 - 23:59$80$12$11-12$a", "2$1$0$0$0$UNUSED$O$04:00 - 08:00$80$3$2-3$a",
				"3$1$0$0$0$CHANGED$G$12:00 - 16:00$80$-1$0-1$a", "4$1$0$0$0$USED$O$04:00 - 08:00$80$3$2-3$a", "5$1$0$0$0$REFUNDED$T$00:00 - 04:00$80$9$8-9$a"), NO_ORDERS);

		// The refunded order 5 is left out. The rest group into 04:00 - 08:00 (orders 2 and 4),
		// 12:00 - 16:00 and 20:00 - 23:59, sorted by start time and not by input order.
		Map<?, ?> takeoff = (Map<?, ?>) new TripPlaneTakeOffTimeDataProcessHandle().handleRequest(rows, rows, new PageCache());
		assertEquals("[\"04:00 - 08:00\",\"12:00 - 16:00\",\"20:00 - 23:59\"][2,1,1]",
				JSON.toJSONString(((Map<?, ?>) takeoff.get("xAxis")).get("data")) + JSON.toJSONString(((Map<?, ?>) ((List<?>) takeoff.get("series")).get(0)).get("data")));
		// Order 3's lead of −1 day lands in 0-1, orders 2 and 4 land in 2-3, and order 1 lands in
		// 11-12. The refunded order is dropped.
		Map<?, ?> booking = (Map<?, ?>) new TripPlaneBookInAdvanceDataProcessHandle().handleRequest(rows, rows, new PageCache());
		Map<?, ?> chart = (Map<?, ?>) booking.get("command");
		assertEquals("[\"0-1\",\"2-3\",\"11-12\"][1,2,1]",
				JSON.toJSONString(((Map<?, ?>) chart.get("xAxis")).get("data")) + JSON.toJSONString(((Map<?, ?>) ((List<?>) chart.get("series")).get(0)).get("data")));
		// the negative lead counts as an order of no days: 18 days over 4 orders
		assertEquals(new BigDecimal("4.50"), ((Map<?, ?>) booking.get("flexData")).get("p_bookinadvanced_day"));
	}

	@Test
	void fullPriceTicketsFallIntoHalfOpenDiscountBands() {
		String tickets = "{\"fullticket\": [%s]}";
		String t = "{\"orderNum\": \"%s\", \"discount\": %s, \"userName\": \"u\", \"lines\": \"北京-成都\", \"orderAmount\": 1234.565}";
		// A discount of 69.99 falls in no band. 70 and 79.99 go to Seven, 80 to Eight, 99.9 to
		// Nine and 100 to Full, so each band includes its lower end and excludes its upper end. F
		// is listed in both rows but appears once in Full.
		List<SummaryModel> rows = List.of(row("200", "company", String.format(tickets, String.join(",", String.format(t, "A", 69.99), String.format(t, "B", 70),
				String.format(t, "C", 79.99), String.format(t, "D", 80), String.format(t, "E", 99.9), String.format(t, "F", 100)))),
				row("201", "dept", String.format(tickets, String.format(t, "F", 100))));
		PageCache pageCache = new PageCache();

		// The handle writes each band's ticket list to the page cache under the band's name.
		new TripPlaneFullTicketDataProcessHandle().handleRequest(rows, rows, pageCache);

		Map<String, String> bands = new TreeMap<>();
		for (String band : List.of("Full", "Seven", "Eight", "Nine")) {
			bands.put(band, JSON.parseArray(pageCache.get(band)).stream().map(o -> ((JSONObject) o).getString("orderNum")).toList().toString());
		}
		assertEquals("{Eight=[D], Full=[F], Nine=[E], Seven=[B, C]}", bands.toString());
		// The amount 1234.565 is rounded to two places as 1234.57.
		assertEquals("1234.57", JSON.parseArray(pageCache.get("Full")).getJSONObject(0).getString("orderAmount"));
	}

	/** One ranking of the department result: "name value" per row, best first. */
	private static String ranking(JSONObject rank, String group, String value) {
		return String.join(", ", rank.getJSONObject(group).getJSONArray("top3").stream()
				.map(o -> ((JSONObject) o).getString("deptName") + " " + ((JSONObject) o).get(value)).toList());
	}

	@Test
	void departmentRankingCountsChangesAndAveragesEachOrgsTickets() {
		// Each row adds the change-and-refund count from its tag to its org. Org 999 is not in the
		// store and shows as unknown.
		String changes = "{\"deptrank-changeAndRefund\": {\"changeAndRefundOrderNums\": %d}}";
		List<SummaryModel> rows = List.of(row("201", "dept", String.format(changes, 1), "2$1$0$0$0$REFUNDED$T$x$10$40$39-40$a"),
				row("201", "dept", String.format(changes, 2), "3$1$0$0$0$CHANGED$G$x$80$4$3-4$a"),
				row("202", "dept", String.format(changes, 0), "4$1$0$0$0$UNUSED$O$x$95$-3$0-1$a"),
				row("202", "dept", String.format(changes, 0), "4$1$0$0$0$UNUSED$O$x$95$-3$0-1$a"),
				row("999", "dept", String.format(changes, 1), "5$1$0$0$0$USED$O$x$70$2$1-2$a"));

		JSONObject rank = (JSONObject) new TripPlaneDeptRankDataProcessHandle().handleRequest(rows, rows, new PageCache());

		// 201 sums 1 + 2 = 3 and 999 adds 1. Dividing by the two originals gives 3 / 2 = 150% and
		// 1 / 2 = 50%. The averages are 95 for 202, 80 for 201 from order 3 alone, and 70 for 999.
		assertEquals("华东财务部 3, unknown 1, 华东销售部 0", ranking(rank, "changeAndRefund", "orders"));
		// two original orders, the second row of 华东销售部 not counting its order again
		assertEquals("华东财务部 150.00%, unknown 50.00%, 华东销售部 0.00%", ranking(rank, "changeAndRefund", "rate"));
		// the refunded ticket is left out of both averages; a negative lead shows as 0
		assertEquals("华东销售部 95.00, 华东财务部 80.00, unknown 70.00", ranking(rank, "averageDiscount", "discount"));
		// Lead days show two places, except for 202, whose −3 days is clamped to a plain 0.
		assertEquals("华东财务部 4.00, unknown 2.00, 华东销售部 0", ranking(rank, "bookInAdvancedDays", "bookinadvanceddays"));
	}
}
