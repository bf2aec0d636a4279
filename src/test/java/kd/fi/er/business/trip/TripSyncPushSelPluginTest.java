/*
 * Drives the er_tripsyncpushsel form. Each test opens it with a supplier number and an operation
 * code, fills one list field with comma-separated ids or bill numbers and clicks btnok. It then
 * compares the supplier calls recorded by the base class with the notifications the view shows.
 * The same operation reaches a different call target for each supplier number. Configuration and
 * store rows are edited before a push to steer which branch runs, and the base class reloads them
 * before every test.
 */
package kd.fi.er.business.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.FormView;
import standin.Store;
import standin.Suppliers;

/** The manual supplier sync dialog through its plug-in in the stand-in view. */
class TripSyncPushSelPluginTest extends SupplierStore {
	/**
	 * The notification expected after a successful push, written as type then text in the form
	 * shown() builds.
	 */
	private static final String OK = "message 操作成功，请根据商旅集成日志确认最终结果。";

	/** Opens the dialog for a supplier and operation, sets one field and clicks OK. */
	private static FormView push(String number, String opcode, String field, String value) {
		FormView view = FormView.open("er_tripsyncpushsel", Map.of("number", number, "opcode", opcode));
		// A null field leaves the list empty, which the empty-data tip case relies on.
		if (field != null) {
			view.set(field, value);
		}
		view.click("btnok");
		return view;
	}

	private static List<String> shown(FormView view) {
		List<String> list = new ArrayList<>();
		// Each notification becomes "type text", so one string checks both the kind and the
		// message.
		view.notifications().forEach(n -> list.add(((JSONObject) n).getString("type") + " " + ((JSONObject) n).getString("text")));
		return list;
	}

	private static JSONObject params(int call) {
		return Suppliers.calls().get(call).getJSONObject("params");
	}

	private static JSONObject picker(FormView view, int n) {
		// F7 lookups are indexed in the order f7() was called on this view.
		return (JSONObject) view.print().getJSONArray("f7").get(n);
	}

	@Test
	void openPresetsSupplierAndOperationAndFiltersTheF7s() {
		FormView view = FormView.open("er_tripsyncpushsel", Map.of("number", "ALI", "opcode", "org"));
		assertEquals("ALI org", view.getModel().getValue("number") + " " + view.getModel().getValue("opcode"));
		view.f7("orgs");
		view.f7("users");
		// The orgs lookup carries orgFuncId 10, and the users lookup hides both used and approved
		// entries.
		assertEquals(Map.of("orgFuncId", "10"), picker(view, 0).get("customParams"));
		assertEquals("false false", picker(view, 1).getString("showUsed") + " " + picker(view, 1).getString("showApproved"));
	}

	@Test
	void didiOrgPickerGetsTheFunctionOnlyWithBudgetCentreThree() {
		FormView view = FormView.open("er_tripsyncpushsel", Map.of("number", "DIDI", "opcode", "org"));
		view.f7("orgs");
		Store.config().put("budget_center_id", "3");
		view.f7("orgs");
		// The first orgs lookup ran before budget_center_id was set and got empty customParams;
		// the one opened after the value became 3 gets orgFuncId 10.
		assertEquals(Map.of(), picker(view, 0).get("customParams"));
		assertEquals(Map.of("orgFuncId", "10"), picker(view, 1).get("customParams"));
	}

	@Test
	void userSyncSendsTheSelectedUsersToAli() {
		FormView view = push("ALI", "user", "users", "2,4");
		assertEquals(List.of("ALI ALI_SyncUser"), calls());
		assertEquals(List.of(2L, 4L), rows(0));
		assertEquals(List.of(OK), shown(view));
	}

	@Test
	void userSyncTakesEachSuppliersOwnWay() {
		for (String supplier : List.of("TONGCHENG", "QICHENG", "MEIYA", "GAODE", "DIDI")) {
			push(supplier, "user", "users", "2");
		}
		// Each supplier sends the same user push to its own call; the fourth call, GAODE, carries
		// istool true, and DIDI sends didi 1 with user 2 in userList.
		assertEquals(List.of("TONGCHENG DTG_SyncUser", "QICHENG Q_SyncUser", "MEIYA M_SyncUser", "GAODE G_SyncUser_BatchUpsert",
				"DiDiService synUserToTrip"), calls());
		assertEquals(true, params(3).get("istool"));
		assertEquals("{\"didi\":\"1\",\"userList\":[2]}", params(4).toJSONString());
	}

	@Test
	void orgSyncSendsAliItsBusinessUnitsInView10() {
		FormView view = push("ALI", "org", "orgs", "200,310");
		assertEquals(List.of("ALI invoke"), calls());
		// Of orgs 200 and 310 one row goes out, with id 10200, so 310 sends nothing here.
		assertEquals(List.of(10200L), rows(0));
		assertEquals(List.of(OK), shown(view));
	}

	@Test
	void orgSyncByServiceAddsAllSuperiorsSorted() {
		push("DIDI", "org", "orgs", "310,211");
		push("QICHENG", "org", "orgs", "310,211");
		push("GAODE", "org", "orgs", "211");
		assertEquals(List.of("DiDiService synOrgToTrip", "QICHENG invoke", "GAODE G_SyncOrg_New"), calls());
		// DIDI's orgList adds every superior of 310 and 211 and sorts the result; QICHENG sends
		// rows 1211 and 1310, and GAODE sends 1211 alone, with no superiors added.
		assertEquals("[100,200,210,211,300,310]", params(0).getString("orgList"));
		assertEquals(List.of(1211L, 1310L), rows(1));
		assertEquals(List.of(1211L), rows(2));
	}

	@Test
	void requisitionsGoToCtripWithStatusByBillStatusAndTheBudgetPush() {
		FormView view = push("XIECHENG", "req", "reqs", "REQ001,REQ002");
		assertEquals(List.of("XIECHENG invoke", "XIECHENG tripBudgetPush", "XIECHENG invoke", "XIECHENG tripBudgetPush"), calls());
		// Each requisition gives an invoke followed by a budget push: REQ001 sends status 1 with
		// syncstatus 1, and REQ002 sends status 0 with syncstatus 2.
		assertEquals("1 1 0 2", params(0).get("status") + " " + params(1).get("syncstatus") + " " + params(2).get("status") + " " + params(3).get("syncstatus"));
		assertEquals(List.of(OK), shown(view));
	}

	@Test
	void ctripBudgetPushFollowsThePluginOrADisabledBudgetMapping() {
		Store.config().put("trip.supplier.XIECHENG", JSON.parseObject("{\"service\":\"CTripService\",\"plugins\":[\"tripReqBillInvoke\"]}"));
		push("XIECHENG", "req", "reqs", "REQ001");
		Store.config().put("trip.supplier.XIECHENG", JSON.parseObject("{\"service\":\"CTripService\"}"));
		Store.rows("er_trip_fieldmapping").get(0).set("enable", true);
		push("XIECHENG", "req", "reqs", "REQ001");
		// With the tripReqBillInvoke plugin configured, REQ001 goes through CTripService and the
		// budget push still follows; without the plugin, and with the first field-mapping row
		// enabled, only the invoke is made.
		assertEquals(List.of("CTripService synReqbillToTrip", "XIECHENG tripBudgetPush", "XIECHENG invoke"), calls());
	}

	@Test
	void meiyaRequisitionsCarryTheirOperationTypeAndUnmappedDraftsAreSkipped() {
		FormView view = push("MEIYA", "req", "reqs", "REQ001,REQ002,REQ003,REQ004");
		assertEquals(List.of("MEIYA reqPush", "MEIYA reqPush", "MEIYA reqPush"), calls());
		// Four requisitions give three pushes, with operation types submit, unsubmit and
		// closebill, so REQ004 is skipped here; TONGCHENG and DIDI still send REQ004.
		assertEquals(List.of("submit", "unsubmit", "closebill"), List.of(params(0).get("operationType"), params(1).get("operationType"), params(2).get("operationType")));
		assertEquals(List.of(OK), shown(view));
		push("TONGCHENG", "req", "reqs", "REQ004");
		push("DIDI", "req", "reqs", "REQ004");
		assertEquals(List.of("TONGCHENG reqPush", "DiDiService synReqbillToTrip"), calls().subList(3, 5));
	}

	@Test
	void dailyVehiclesGoThroughTheHelperOrTheService() {
		push("TONGCHENG", "dailyvehicle", "dailyvehicles", "DV001,DV002");
		push("ALI", "dailyvehicle", "dailyvehicles", "DV002");
		assertEquals(List.of("TONGCHENG dailyVehicleBillPush", "TONGCHENG dailyVehicleBillPush", "AliTripService synDilyVehicleToTrip"), calls());
		// TONGCHENG sends one push per bill, DV001 with applier 2 and syncstatus 1 and DV002 with
		// applier 3 and syncstatus 2, while ALI sends DV002 through AliTripService.
		assertEquals("2 1 3 2", params(0).get("applier") + " " + params(0).get("syncstatus") + " " + params(1).get("applier") + " " + params(1).get("syncstatus"));
	}

	@Test
	void mealApplicationsAreAlwaysSentAsSubmitted() {
		push("ALI", "mealapply", "mealapplys", "MA001,MA002");
		assertEquals(List.of("AliTripService synMealApplicationBillToTrip", "AliTripService synMealApplicationBillToTrip"), calls());
		// Bills 801 and 802 are each the first row of their own call, and both go with syncstatus
		// 1.
		assertEquals(List.of(801L, 802L), List.of(rows(0).get(0), rows(1).get(0)));
		assertEquals("1 1", params(0).get("syncstatus") + " " + params(1).get("syncstatus"));
	}

	@Test
	void dailyApplicationsGoToTravelNoOneByTypeAndOthersAreSkipped() {
		FormView view = push("ALI", "dailyapply", "dailyapplys", "DA001,DA002,DA003");
		// Although the form is opened for ALI, daily applications DA001 and DA002 go to
		// CHAILVYIHAO as a meeting and an entertainment application, and DA003 makes no call.
		assertEquals(List.of("CHAILVYIHAO T_MettingApply", "CHAILVYIHAO T_EntertainApply"), calls());
		assertEquals(List.of(901L, 902L), List.of(rows(0).get(0), rows(1).get(0)));
		assertEquals(List.of(OK), shown(view));
	}

	@Test
	void emptyTooLongOrUnknownListsShowTheirTipAndPushNothing() {
		List<String> tips = new ArrayList<>();
		tips.addAll(shown(push("ALI", "user", null, null)));
		tips.addAll(shown(push("ALI", "req", "reqs", "R1,R2,R3,R4,R5,R6,R7,R8,R9,R10,R11")));
		tips.addAll(shown(push("ALI", "mealapply", "mealapplys", "NONE,MA001")));
		tips.addAll(shown(push("ALI", "dailyapply", "dailyapplys", "NONE")));
		// The four tips, in order: no data, eleven numbers against a limit of ten, and unknown
		// number NONE twice; NONE stops the whole list even next to the existing MA001, and no
		// call is recorded.
		assertEquals(List.of("tip 请添加同步数据。", "tip 一次同步数据不允许超过10条。", "tip 添加同步单据编号“NONE”不存在。",
				"tip 添加同步单据编号“NONE”不存在。"), tips);
		assertTrue(calls().isEmpty());
	}
}
