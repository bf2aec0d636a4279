/*
 * Runs supplier-side methods by "class#method" name through the base class's runner, then checks
 * their results against the supplier calls it records. The token tests count login requests to
 * show caching: there is one login per token, and a second login happens only after the
 * distributed cache entry is removed. The invoice task is run both by a direct call and through
 * the scheduler. The mapping functions are invoked with a bill reference, JSON parameters and a
 * configured rank mode. The base class reloads the store and clears caches before each test, so
 * edits to Store.config() last only for the test that makes them.
 */
package kd.fi.er.business.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import standin.Host;
import standin.Store;
import standin.Suppliers;

/** Supplier tokens, the Ctrip invoice task and the Ali field-mapping functions. */
class SupplierTokenAndMappingTest extends SupplierStore {
	/**
	 * A method name is appended after the '#' of these prefixes to form the target that
	 * run("call", ...) or run("invoke", ...) reaches.
	 */
	private static final String TNO = "kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync#";
	private static final String ALI = "kd.fi.er.business.trip.v2.plugin.alitrip.ALiTripPlugin#";
	/**
	 * Points the invoked functions at requisition 501, whose trip rows give the city names, codes
	 * and travellers asserted below.
	 */
	private static final String REQ = "{\"bill\":{\"entity\":\"er_tripreqbill\",\"id\":501}}";

	@Test
	void travelNoOneLogsInOnceThenServesTheCachedToken() throws Exception {
		Object token = run("call", TNO + "getLoginToken");
		assertEquals(token, run("call", TNO + "getLoginToken"));
		// getFieldMappingCacheToken with two empty objects as arguments hands back the same token,
		// and only one login is recorded for all three fetches.
		assertEquals(token, run("call", TNO + "getFieldMappingCacheToken", "[{},{}]"));
		assertEquals(List.of("login server POST /token"), calls());
		// The login request sends the configured appkey as appid, and the token returned to the
		// caller matches the access_token recorded for that one request.
		assertEquals("ak-001", Suppliers.calls().get(0).getJSONObject("params").getString("appid"));
		assertEquals(token, Suppliers.calls().get(0).getJSONObject("params").getString("access_token"));
	}

	@Test
	void fieldMappingTokenOutlivesTheDistributedOne() throws Exception {
		Object token = run("call", TNO + "getFieldMappingCacheToken", "[{},{}]");
		// Only the distributed entry is removed: the field-mapping token is still served
		// unchanged, while getLoginToken logs in again and gets a new token, which makes two
		// recorded calls.
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove("TravelNoOne_Access_Tokent1");
		assertEquals(token, run("call", TNO + "getFieldMappingCacheToken", "[{},{}]"));
		assertNotEquals(token, run("call", TNO + "getLoginToken"));
		assertEquals(2, calls().size());
	}

	@Test
	void noLoginWithoutCredentialsOrTokenUrl() throws Exception {
		// Without an appkey the result is null, and with both credentials but no token URL key it
		// is null too; the empty call list shows neither case reached the server.
		Store.config().put("trip.supplier.CHAILVYIHAO", JSON.parseObject("{\"appsecurity\":\"as-001\"}"));
		assertNull(run("call", TNO + "getLoginToken"));
		Store.config().put("trip.supplier.CHAILVYIHAO", JSON.parseObject("{\"appkey\":\"ak-001\",\"appsecurity\":\"as-001\"}"));
		Store.config().remove("trip.travelno1.tokenurlkey");
		assertNull(run("call", TNO + "getLoginToken"));
		assertTrue(calls().isEmpty());
	}

	@Test
	void ctripInvoiceTaskSendsOrderIdsByAccountThroughTheScheduler() throws Exception {
		// The expected accountOrderIds groups orders 601 and 602 under acc-A and 603 under acc-B,
		// and the rows carry the same three ids in that order.
		run("call", "kd.fi.er.business.trip.task.ctrip.CTripGetInvoiceDetailTask#executeTask");
		assertEquals(List.of("CTripService getInvoiceDetail"), calls());
		assertEquals("{\"acc-A\":[\"601\",\"602\"],\"acc-B\":[\"603\"]}",
				Suppliers.calls().get(0).getJSONObject("params").getString("accountOrderIds"));
		assertEquals(List.of(601L, 602L, 603L), rows(0));
	}

	@Test
	void ctripInvoiceTaskIdlesWhileXiechengIsDisabled() throws Exception {
		Store.config().put("trip.supplier.XIECHENG", JSON.parseObject("{\"service\":\"CTripService\",\"enable\":false}"));
		// runAll is used because a scheduled task yields no "return" value to read; with enable
		// set to false, no supplier call is recorded.
		Host.runAll(List.of("task", "kd.fi.er.business.trip.task.ctrip.CTripGetInvoiceDetailTask"));
		assertTrue(calls().isEmpty());
	}

	@Test
	void aliTokenIsFetchedOnceThenCached() throws Exception {
		Object token = run("call", ALI + "getCacheToken", "[\"k\"]");
		// Only the length of 32 is checked; the repeat with key k returns the same value and one
		// ALI invoke is recorded, so the second fetch came from cache.
		assertEquals(32, token.toString().length());
		assertEquals(token, run("call", ALI + "getCacheToken", "[\"k\"]"));
		assertEquals(List.of("ALI invoke"), calls());
	}

	@Test
	void aliMappingFunctionsReadTheRequisitionsTripRows() throws Exception {
		// Four cities are joined with a full-width comma and B appears twice, so repeats are kept;
		// the codes follow the same order, traveller numbers are compared as a set, and an empty
		// object gives null.
		assertEquals("A，B，B，C", run("invoke", ALI + "getTripCityNameStr", REQ));
		assertEquals("010，020，020，030", run("invoke", ALI + "getTripCityCodeStr", REQ));
		assertEquals(new HashSet<>(List.of("U002", "U003")), new HashSet<>((List<?>) run("invoke", ALI + "getAllTravelersNumberList", REQ)));
		assertEquals(2, JSON.parseArray(JSON.toJSONString(run("invoke", ALI + "getTravelerList", REQ))).size());
		assertNull(run("invoke", ALI + "getTripCityNameStr", "{}"));
	}

	@Test
	void costCentreIsTheAccountingOrgOrTheRequisitionsCostCompany() throws Exception {
		// billValue 211 as a number gives 200, but the same value as text gives 0; REQ002's cost
		// company is 300, and the unknown number NONE falls back to 200.
		assertEquals(200L, run("invoke", ALI + "getCostCenter", "{\"billValue\":211}"));
		assertEquals(0L, run("invoke", ALI + "getCostCenter", "{\"billValue\":\"211\"}"));
		assertEquals(300L, run("invoke", ALI + "getLoginCostCenter", "{\"params\":{\"applyBillNumber\":\"REQ002\"}}"));
		assertEquals(200L, run("invoke", ALI + "getLoginCostCenter", "{\"params\":{\"applyBillNumber\":\"NONE\"}}"));
	}

	@Test
	void positionLevelFollowsTheConfiguredMode() throws Exception {
		// Each entry joins the result for user 2 (billValue 211) and user 4 (billValue 210) for
		// modes 1 to 5; in modes 1 and 2 user 4 gives an empty string, which leaves the trailing
		// space.
		List<String> expected = Arrays.asList("C01-L3 ", "L3 ", "C01-L3 C01-普通员工", "L3 普通员工", "C01-L3 普通员工");
		for (int mode = 1; mode <= 5; mode++) {
			Store.config().put("atrip_personnel_rank", String.valueOf(mode));
			// The request context is reset after each new atrip_personnel_rank value is written,
			// before that mode's two invokes.
			RequestContext.reset();
			assertEquals(expected.get(mode - 1),
					run("invoke", ALI + "getPositionLevelName", "{\"bill\":{\"entity\":\"bos_user\",\"id\":2},\"billValue\":211}") + " "
							+ run("invoke", ALI + "getPositionLevelName", "{\"bill\":{\"entity\":\"bos_user\",\"id\":4},\"billValue\":210}"));
		}
	}
}
