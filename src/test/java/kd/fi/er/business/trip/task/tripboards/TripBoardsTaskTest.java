/*
 * Builds a small org tree with plane, hotel, train and vehicle bills, runs OrderSummaryTask and
 * BuildOrgNodeTask through Host.run, and checks what they write to the store and the cache. Plane
 * bills come from one template and differ only in company, department, traveller, amount, fee and
 * take-off time. A first summary run writes monthly rows per company and department up to the
 * month before the last bill. A second run rebuilds from three months before the last summarised
 * month, here February after a last summary of May. The date-range helpers and the org tree's
 * child lookups are also called directly.
 */
package kd.fi.er.business.trip.task.tripboards;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;
import standin.Host;
import standin.Store;
import standin.Values;

/** The trip boards' scheduled tasks: order summaries and the org tree. */
class TripBoardsTaskTest {

	/**
	 * The %s slot takes the joined plane bills; the orgs form one view with 100 at the root, 200
	 * and 300 under it, 201 and 202 under 200, and 301 under 300.
	 */
	private static final String STORE = """
			{"context": {"userId": 1, "orgId": 100},
			 "entities": {
			 "bos_org_structure": [{"id": 1, "org": 100, "parent": 0, "view": 1, "fullname": "G"},
			  {"id": 2, "org": 200, "parent": 100, "view": 1, "fullname": "G_A"}, {"id": 3, "org": 201, "parent": 200, "view": 1, "fullname": "G_A_1"},
			  {"id": 4, "org": 202, "parent": 200, "view": 1, "fullname": "G_A_2"}, {"id": 5, "org": 300, "parent": 100, "view": 1, "fullname": "G_B"},
			  {"id": 6, "org": 301, "parent": 300, "view": 1, "fullname": "G_B_1"}],
			 "er_planebill": [
			  %s],
			 "er_hotelbill": [
			  {"id": 21, "totalamount": 600, "servicefee": 6, "ordertype": "O", "cityname": "杭州", "checkindate": "2026-01-01", "sourcetravelerid": 11, "expcommitcomnum": 200, "expcommitdepnum": 201},
			  {"id": 22, "totalamount": 300, "servicefee": 3, "ordertype": "O", "cityname": "杭州", "checkindate": "2026-02-03", "sourcetravelerid": 11, "expcommitcomnum": 200, "expcommitdepnum": 201}],
			 "er_trainbill": [
			  {"id": 31, "totalamount": 550, "servicefee": 5, "ordertype": "O", "arrivecity": "南京", "departtime": "2026-01-31 07:00:00", "passeger": 12, "expcommitcomnum": 200, "expcommitdepnum": 202},
			  {"id": 32, "totalamount": 100, "servicefee": 5, "ordertype": "G", "arrivecity": "南京", "departtime": "2026-02-01 07:00:00", "passeger": 12, "expcommitcomnum": 200, "expcommitdepnum": 202}],
			 "er_vehiclebill": [
			  {"id": 41, "totalamount": 45, "distance": 12, "orderstatus": "Successful", "vehicletype": 1, "usetime": "2026-01-01 10:00:00", "passeger": 11, "expcommitcomnum": 200, "expcommitdepnum": 201},
			  {"id": 42, "totalamount": 30, "distance": 8, "orderstatus": "Successful", "vehicletype": 6, "usetime": "2026-01-09 10:00:00", "passeger": 13, "expcommitcomnum": 300, "expcommitdepnum": 301},
			  {"id": 43, "totalamount": 20, "distance": 5, "orderstatus": "Successful", "vehicletype": 1, "usetime": "2026-02-09 10:00:00", "passeger": 11, "expcommitcomnum": 200, "expcommitdepnum": 201}]}}
			""";

	/** One plane bill: id, company, dept, traveller, amount, service fee, take-off; sent to 北京 from 上海 unless for company 300. */
	private static String plane(int id, int com, int dep, int user, int amount, int fee, String takeoff) {
		// The traveller is an object whose name is u followed by its id, the order number is N
		// followed by the bill id, and company 300 flies 北京 to 成都.
		return String.format("{\"id\": %d, \"expcommitcomnum\": %d, \"expcommitdepnum\": %d, \"sourcetravelerid\": {\"id\": %d, \"name\": \"u%d\"},"
				+ " \"totalamount\": %d, \"servicefee\": %d, \"endorsementamount\": 0, \"refundamount\": 0, \"ticketstatus\": \"USED\", \"ordertype\": \"O\", \"discount\": 80, \"fromcityname\": \"%s\","
				+ " \"tocityname\": \"%s\", \"takeofftime\": \"%s\", \"orderdate\": \"2025-12-20 08:00:00\", \"ordernum\": \"N%d\"}",
				id, com, dep, user, user, amount, fee, com == 300 ? "北京" : "上海", com == 300 ? "成都" : "北京", takeoff, id);
	}

	@BeforeEach
	void load() {
		// Take-offs run from January to June 2026, and bill 8, the last one in June, marks the
		// month the summaries leave out.
		String planes = String.join(",\n", plane(1, 200, 201, 11, 1000, 20, "2026-01-01 09:00:00"),
				// the placeholder amount of an unpriced order
				plane(2, 200, 202, 12, 0, 5, "2026-01-10 09:00:00"), plane(3, 300, 301, 13, 800, 10, "2026-01-20 09:00:00"),
				plane(4, 200, 201, 11, 600, 6, "2026-02-05 09:00:00"), plane(5, 200, 201, 11, 700, 7, "2026-03-05 09:00:00"),
				plane(6, 200, 201, 11, 400, 4, "2026-04-05 09:00:00"), plane(7, 200, 201, 11, 500, 5, "2026-05-05 09:00:00"),
				plane(8, 200, 201, 11, 300, 3, "2026-06-05 09:00:00"),
				// the supplier that stores its discounts as fractions
				plane(9, 300, 301, 13, 500, 5, "2026-01-21 09:00:00").replace("\"discount\": 80", "\"discount\": 0.85, \"server\": \"XIECHENG\""));
		// The plane list is spliced into STORE before parsing, and each test reloads the whole
		// store and then resets the request context.
		Store.load(JSON.parseObject(String.format(STORE, planes)));
		RequestContext.reset();
	}

	private static DynamicObject row(String entity, String month, long org) {
		// Finds the one summary row for a month prefix such as 2026-01 and an org id, failing with
		// entity, month and org in the message when there are none or several.
		List<DynamicObject> rows = Store.rows(entity).stream()
				.filter(r -> Values.formatDate(r.getDate("summarystart")).startsWith(month) && r.getLong("orgid") == org).collect(Collectors.toList());
		assertEquals(1, rows.size(), entity + " " + month + " " + org);
		return rows.get(0);
	}

	private static Map<String, JSONObject> cities(String month, long org) {
		// The City row for an org and month; its cityjson_tag array is keyed here by city name.
		DynamicObject city = Store.rows("er_city_routes_summary").stream().filter(r -> "City".equals(r.getString("datatype")) && r.getLong("orgid") == org
				&& Values.formatDate(r.getDate("summarystart")).startsWith(month)).findFirst().get();
		return JSON.parseArray(city.getString("cityjson_tag")).stream().map(JSONObject.class::cast).collect(Collectors.toMap(c -> c.getString("cityname"), c -> c));
	}

	@Test
	void orderSummaryTaskWritesMonthlyRowsPerCompanyAndDept() throws Exception {
		// The task's report gives, in its entities section, the number of rows written per entity.
		JSONObject out = (JSONObject) Host.run("task", List.of(OrderSummaryTask.class.getName()));

		JSONObject written = out.getJSONObject("entities");
		// Jan: companies 200, 300 and depts 201, 202, 301; Feb-May: 200 and 201; June holds the last bill and is left out
		assertEquals(13, written.getJSONObject("er_plane_summary").getIntValue("written"));
		// January for company 200 holds bills 1 and 2: two orders and two travellers, but the
		// amount is 1000 and the fee 20, because bill 2's zero amount and its fee of 5 are both
		// left out.
		DynamicObject company = row("er_plane_summary", "2026-01", 200);
		assertEquals("company", company.getString("orgtype"));
		assertEquals(1000.0, company.getBigDecimal("summaryamount").doubleValue(), "placeholder amount left out");
		assertEquals(20.0, company.getBigDecimal("summaryservicefee").doubleValue());
		assertEquals(2, company.getInt("ordernums"));
		assertEquals(Set.of("11", "12"), Set.of(company.getString("traveluser_tag").split(",")));
		assertEquals(2, JSON.parseObject(company.getString("otherdatasummary_tag")).getJSONArray("orderNumsAndAmount").size());
		DynamicObject dept = row("er_plane_summary", "2026-01", 202);
		assertEquals("dept", dept.getString("orgtype"));
		// Dept 202 holds only bill 2, so its row exists with amount 0.
		assertEquals(0.0, dept.getBigDecimal("summaryamount").doubleValue());
		DynamicObject other = row("er_plane_summary", "2026-01", 300);
		// Company 300 sums bills 3 and 9 to 800 + 500 = 1300, whether the discount is stored as 80
		// or 0.85, and both order numbers are listed.
		assertEquals(1300.0, other.getBigDecimal("summaryamount").doubleValue());
		assertEquals(Set.of("N3", "N9"), JSON.parseObject(other.getString("otherdatasummary_tag")).getJSONArray("fullticket").stream()
				.map(t -> ((JSONObject) t).getString("orderNum")).collect(Collectors.toSet()));
		assertEquals(0, Store.rows("er_plane_summary").stream().filter(r -> Values.formatDate(r.getDate("summarystart")).startsWith("2026-06")).count());

		// Each of these entities has its last bill in February, so only January is summed: hotel
		// 21 gives dept 201 600, train 31 gives dept 202 one traveller, and four vehicle rows
		// cover orgs 200, 201, 300 and 301.
		assertEquals(600.0, row("er_hotel_summary", "2026-01", 201).getBigDecimal("summaryamount").doubleValue());
		assertEquals(1, row("er_train_summary", "2026-01", 202).getInt("summaryactivepeople"));
		assertEquals(4, Store.rows("er_vehicle_summary").size(), "per org and vehicle type");
		assertEquals(6, row("er_vehicle_summary", "2026-01", 301).getLong("vehicletype"));

		// the train leaving on the month's last day counts in its month
		Map<String, JSONObject> cities = cities("2026-01", 200);
		// 北京 comes from planes 1 and 2 (two orders, 1000), 杭州 from hotel 21, and 南京 from train 31.
		assertEquals(Set.of("北京", "杭州", "南京"), cities.keySet());
		assertEquals(2, cities.get("北京").getIntValue("ordernums"));
		assertEquals(1000.0, cities.get("北京").getDoubleValue("summaryamount"));
		JSONArray routes = JSON.parseArray(Store.rows("er_city_routes_summary").stream()
				.filter(r -> "Route".equals(r.getString("datatype")) && r.getLong("orgid") == 300).findFirst().get().getString("cityjson_tag"));
		// Company 300's first route comes from its bills' 北京 to 成都 flights.
		assertEquals("北京-成都", routes.getJSONObject(0).getString("routes"));
	}

	@Test
	void secondRunRebuildsThreeMonthsBeforeTheLastSummary() throws Exception {
		Host.run("task", List.of(OrderSummaryTask.class.getName()));
		// New amounts on bills 1, 4 and 6 and hotel 22 show which months the second run rebuilds
		// and which it keeps.
		Store.rows("er_planebill").forEach(b -> b.set("totalamount", b.getLong("id") == 1 ? 1111 : b.getLong("id") == 6 ? 444 : b.getLong("id") == 4 ? 666 : b.get("totalamount")));
		Store.rows("er_hotelbill").forEach(b -> b.set("totalamount", b.getLong("id") == 22 ? 333 : b.get("totalamount")));

		Host.run("task", List.of(OrderSummaryTask.class.getName()));

		// the last summary ends 2026-05-31: rows from 2026-02-01 on are rebuilt, January stays as it was
		assertEquals(13, Store.rows("er_plane_summary").size());
		// January still shows 1000 and ignores bill 1's new 1111, while April and February show
		// the new 444 and 666, and hotel 22's 333 reaches February's city data.
		assertEquals(1000.0, row("er_plane_summary", "2026-01", 201).getBigDecimal("summaryamount").doubleValue());
		assertEquals(444.0, row("er_plane_summary", "2026-04", 201).getBigDecimal("summaryamount").doubleValue());
		assertEquals(666.0, row("er_plane_summary", "2026-02", 201).getBigDecimal("summaryamount").doubleValue());
		assertEquals(333.0, cities("2026-02", 200).get("杭州").getDoubleValue("summaryamount"));
	}

	@Test
	void monthRangesDropTheMonthOfTheLastBill() {
		// The first range starts on the given day, the next are whole months (February 2024 ends
		// on the 29th), and April, the end date's month, gets none.
		List<OrderSummaryTask.DateRange> ranges = OrderSummaryTask.getDateRanges(Values.toDate("2024-01-15"), Values.toDate("2024-04-10 08:00:00"));
		assertEquals(List.of("2024-01-15..2024-01-31", "2024-02-01..2024-02-29", "2024-03-01..2024-03-31"),
				ranges.stream().map(r -> r.getStart() + ".." + r.getEnd()).collect(Collectors.toList()));
		// The end time is the last nanosecond of the end day.
		assertEquals("2024-03-31T23:59:59.999999999", ranges.get(2).getEndTime().toString());
		// within one month the tail range starts after it ends, so the month alone gives no range
		assertEquals(0, OrderSummaryTask.getDateRanges(Values.toDate("2024-03-10"), Values.toDate("2024-03-20")).size() - 1);
		// That tail range is the second one, starting 2024-04-01, after the 2024-03-20 end.
		assertEquals(LocalDate.parse("2024-04-01"),
				OrderSummaryTask.getMonthlyDateRanges(LocalDate.parse("2024-03-10"), LocalDate.parse("2024-03-20")).get(1).getStart());
		// a span under 12 days is cut into days, the last range taking the rest
		assertEquals(List.of("2024-03-01..2024-03-01", "2024-03-02..2024-03-02", "2024-03-03..2024-03-04"),
				TripBoardsUtil.getPairs(Map.of("beginDate", LocalDate.parse("2024-03-01"), "endDate", LocalDate.parse("2024-03-04"))).stream()
						.map(r -> r.getStart() + ".." + r.getEnd()).collect(Collectors.toList()));
	}

	@Test
	void buildOrgNodeTaskCachesTheTreeByOrg() throws Exception {
		// An empty org_map is put in the cache before the first builder is taken, and that builder
		// still finds 200 with children 201 and 202.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put("org_map", "{}");
		OrgTreeBuilder first = OrgTreeBuilder.getInstance();
		assertEquals(Set.of(200L, 201L, 202L), first.getChildById(200L, first), "the builder that built the tree");

		// The report's cache section names the keys the task wrote: org_tree, whose root id is
		// 100, and org_map.
		JSONObject out = (JSONObject) Host.run("task", List.of(BuildOrgNodeTask.class.getName()));

		assertEquals(Set.of("org_tree", "org_map"), out.getJSONObject("cache").keySet());
		assertEquals(100L, JSON.parseObject(out.getJSONObject("cache").getString("org_tree")).getLongValue("id"));
		// org_map's keys come back from fastjson as text; the Long lookups still find them
		OrgTreeBuilder builder = OrgTreeBuilder.getInstance();
		assertEquals(Set.of(200L, 201L, 202L), builder.getChildById(200L, builder));
		// A new builder reading the cache gives 100 with every descendant; with true it gives only
		// 100 and its direct children 200 and 300; the unknown id 999 gives just itself.
		assertEquals(Set.of(100L, 200L, 201L, 202L, 300L, 301L), builder.getChildById(100L, builder));
		assertEquals(Set.of(100L, 200L, 300L), builder.getChildById(100L, builder, true));
		assertEquals(Set.of(999L), builder.getChildById(999L, builder));
	}
}
