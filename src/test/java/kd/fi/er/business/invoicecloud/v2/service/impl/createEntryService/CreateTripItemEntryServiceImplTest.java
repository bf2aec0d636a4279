/*
 * Drives the invoice import against Store data and a FormModel. The fixture holds bill 1 with trip
 * rows 21 (detail 31) and 22 (no details), bill 2 with no trip rows, and settings that drop
 * zero-amount lines, enable org offset, take expense dates from invoices and show currency on trip
 * rows for company 100. Helpers pick a bill, a zero-based trip row index and an optional selected
 * detail id, and tests read field values back with multi-select base data flattened to id lists.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormModel;
import standin.Host;
import standin.InvoiceImport;
import standin.Store;
import standin.Values;

/** Invoice import into the trip-detail rows of a trip reimbursement bill. */
class CreateTripItemEntryServiceImplTest {

	/**
	 * Two admin divisions share the name 朝阳 for the ambiguous-city case, and user 12 sits in
	 * company 300 while the bill's company is 100.
	 */
	private static final String STORE = """
			{"entities": {
			"er_tripreimbursebill": [{"id": 1, "billkind": "1", "currency": {"id": 1}, "company": {"id": 100}, "org": {"id": 201},
			  "applier": {"id": 10}, "tripentry": [
			  {"id": 21, "tripcurrency": {"id": 1}, "entrycostcompany": {"id": 100}, "entrycostdept": {"id": 201}, "triphappendate": "2024-05-06",
			   "tripexpenseitem": {"id": 501}, "entryentity": [{"id": 31, "entrycurrency": {"id": 1}, "exchangerate": 1,
			   "travelcostdept": {"id": 202}, "travelhappendate": "2024-05-01", "trip2startdate": "2024-05-01"}]},
			  {"id": 22, "tripcurrency": {"id": 1}, "entrycostcompany": {"id": 100}, "entrycostdept": {"id": 201}, "triphappendate": "2024-05-08",
			   "tripexpenseitem": {"id": 501}, "entryentity": []}]},
			  {"id": 2, "billkind": "1", "currency": {"id": 1}, "tripentry": []}],
			"bd_currency": [{"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"}],
			"bos_org": [{"id": 100, "name": "C"}, {"id": 201, "name": "D1"}, {"id": 202, "name": "D2"}],
			"bos_user": [{"id": 10, "name": "张三", "company": {"id": 100}}, {"id": 11, "name": "李四", "company": {"id": 100}},
			  {"id": 12, "name": "王五", "company": {"id": 300}}],
			"bd_admindivision": [{"id": 11, "name": "北京"}, {"id": 12, "name": "上海"}, {"id": 15, "name": "朝阳"}, {"id": 16, "name": "朝阳"}],
			"er_tripexpenseitem": [{"id": 501, "expenseitemicon": "icon_plane", "seatattribute": "plane"},
			  {"id": 502, "expenseitemicon": "icon_train", "seatattribute": "train"}],
			"er_seatgrade": [{"id": 601, "name": "经济舱", "attribute": "plane"}, {"id": 603, "name": "二等座", "attribute": "train"}],
			"er_stdconfig": [{"id": 1, "key": "invoice_zeroamount_createitem", "value": "0"}, {"id": 2, "key": "invoice_orgoffset", "value": "true"},
			  {"id": 3, "key": "invoice_expensedate", "value": "invoice"}],
			"er_sysparam": [{"id": 1, "org": {"id": 100}, "key": "iscurrencyshowintripentry", "value": "true"}]}}
			""";

	/**
	 * Tax split 101.56 + 1178.44 = 1280 at rate 0.09; the passengers include 王五 of company 300.
	 */
	private static final String PLANE = """
			{"entryId": 41, "entryCurrencyId": 1, "totalAmount": 1280, "expenseItemId": 501, "isOffset": true, "seatGrades": ["经济舱"],
			 "taxRate": 0.09, "taxAmount": 101.56, "notIncludeTaxAmount": 1178.44, "offsetAmount": 101.56, "itemInOutAmount": 0,
			 "startDate": "2024-05-06", "endDate": "2024-05-06", "startCity": "北京", "endCity": "上海", "passengers": ["张三", "李四", "王五"]}""";
	private static final String TRAIN = """
			{"entryId": 42, "entryCurrencyId": 1, "totalAmount": 553, "expenseItemId": 502, "isOffset": true, "seatGrades": ["二等座"],
			 "taxRate": 0.09, "taxAmount": 45.66, "notIncludeTaxAmount": 507.34, "startCity": "上海", "endCity": "北京"}""";
	/**
	 * A zero-total line, dropped while invoice_zeroamount_createitem is "0".
	 */
	private static final String ZERO = """
			{"entryId": 43, "entryCurrencyId": 1, "totalAmount": 0, "expenseItemId": 501, "isOffset": false, "taxRate": 0}""";

	@BeforeEach
	void load() {
		Store.load(JSON.parseObject(STORE));
	}

	/**
	 * Edits the matching rows in place, so tests call load() first when they want to start again
	 * from the fixture.
	 */
	private static void config(String entity, String key, String value) {
		Store.rows(entity).stream().filter(r -> key.equals(r.getString("key"))).forEach(r -> r.set("value", value));
	}

	/**
	 * tripRow is a zero-based trip row index; selected is the detail row id to fill first, or null
	 * to add only new rows.
	 */
	private static FormModel importInto(long billId, int tripRow, Long selected, String... lines) {
		return InvoiceImport.importInvoices(billId, tripRow, InvoiceImport.lines("[" + String.join(",", lines) + "]"), selected);
	}

	private static String value(FormModel model, String key, int row, int tripRow) {
		Object v = model.getValue(key, row, tripRow);
		// Multi-select base-data values come back as lists of rows, each reduced to its
		// fbasedataid_id before printing.
		return v instanceof List ? Values.toStr(((List<?>) v).stream().map(r -> ((DynamicObject) r).get("fbasedataid_id")).toList())
				: Values.toStr(v);
	}

	@Test
	void importsPricedLinesUnderTheChosenTripRow(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("invoices.json");
		Files.write(file, ("[" + PLANE + "," + TRAIN + "," + ZERO + "]").getBytes(StandardCharsets.UTF_8));
		// Arguments are bill id 1, trip row index 1 (trip 22) and the invoice file path.
		JSONObject out = (JSONObject) Host.run("invoice-import", List.of("1", "1", file.toString()));
		assertEquals(true, out.get("istravelers"));
		List<?> trips = (List<?>) out.get("tripentry");
		// Trip 21 keeps its one detail; trip 22 gets the plane and train lines, the zero line
		// being dropped under the "0" setting.
		assertEquals(1, ((List<?>) ((JSONObject) trips.get(0)).get("entryentity")).size());
		List<?> rows = (List<?>) ((JSONObject) trips.get(1)).get("entryentity");
		assertEquals(2, rows.size());
		JSONObject plane = (JSONObject) rows.get(0);
		// Traced: rate 1 turns 1280 into 1280.00, tax rate 0.09 shows as 9.00, 王五 is left out of
		// the travelers, and cost company, dept, date and expense item come from trip 22 (100,
		// 201, 2024-05-08, 501).
		assertEquals("[41, 1280, 1280.00, 1 CNY, 9.00, 101.56, 1178.44, [601 经济舱], 11 北京, 12 上海, [10 张三, 11 李四], icon_plane, "
				+ "100 C, 201 D1, 2024-05-08, 501, 201]", List.of(plane.get("id"), plane.get("orientryamount"), plane.get("entryamount"),
				plane.get("entrycurrency"), plane.get("taxrate"), plane.get("taxamount"), plane.get("notaxamount"), plane.get("mulseatgrade"),
				plane.get("trip2from"), plane.get("trip2to"), plane.get("trip2travelers"), plane.get("pic"), plane.get("travelcostcompany"),
				plane.get("travelcostdept"), plane.get("travelhappendate"), plane.get("travelexpenseitem"), plane.get("travelquotactldept"))
				.toString());
		// The train line's 二等座 is found through expense item 502's seat attribute train.
		assertEquals("[603 二等座]", ((JSONObject) rows.get(1)).get("mulseatgrade").toString());
	}

	@Test
	void zeroLineKeptByConfigAndSelectedRowReusedAndCopied() {
		config("er_stdconfig", "invoice_zeroamount_createitem", "1");
		// Setting "1" keeps the zero line, and the selected detail 31 takes the plane line.
		FormModel model = importInto(1, 0, 31L, PLANE, ZERO);
		assertEquals(2, model.getEntryRowCount("entryentity"));
		// the first line went into the selected row 31; the new row got the selected row's values
		assertEquals("31 43", model.getEntryEntity("entryentity").get(0).get("id") + " " + model.getEntryEntity("entryentity").get(1).get("id"));
		assertEquals("1280 202 2024-05-01", value(model, "orientryamount", 0, 0) + " " + value(model, "travelcostdept", 0, 0) + " "
				+ value(model, "travelhappendate", 0, 0));
		// Dept 202 and date 2024-05-01 are row 31's values, not trip 21's 201 and 2024-05-06, so
		// the new row copied the selected row.
		assertEquals("0 202 2024-05-01", value(model, "orientryamount", 1, 0) + " " + value(model, "travelcostdept", 1, 0) + " "
				+ value(model, "travelhappendate", 1, 0));
	}

	@Test
	void noTripRowsOrOnlyDroppedLinesChangeNothing() {
		// Bill 2 has no trip rows to import into; on bill 1 a lone zero line is dropped, so no row
		// is added and the model stays unchanged.
		assertFalse(importInto(2, 0, null, PLANE).isDataChanged());
		FormModel model = importInto(1, 1, null, ZERO);
		assertFalse(model.isDataChanged());
		assertEquals(0, model.getEntryRowCount("entryentity"));
	}

	@Test
	void withoutOrgOffsetTaxIsZeroAndNoTaxAmountIsTheTotal() {
		config("er_stdconfig", "invoice_orgoffset", "false");
		// With org offset off, the 1280 plane line keeps its whole total as notaxamount and every
		// tax field is 0.
		FormModel model = importInto(1, 1, null, PLANE);
		assertEquals("0 0 1280 0 0", value(model, "taxrate", 0, 1) + " " + value(model, "taxamount", 0, 1) + " "
				+ value(model, "notaxamount", 0, 1) + " " + value(model, "deductibletax", 0, 1) + " " + value(model, "approvetax", 0, 1));
	}

	@Test
	void expenseDatesComeFromTheInvoiceOnlyUnderThatConfigAndOnlyWhereEmpty() {
		FormModel model = importInto(1, 0, 31L, PLANE);
		// Row 31 already had start date 2024-05-01, so only the empty end date takes the invoice's
		// 2024-05-06.
		assertEquals("2024-05-01 2024-05-06", value(model, "trip2startdate", 0, 0) + " " + value(model, "trip2enddate", 0, 0));
		load();
		config("er_stdconfig", "invoice_expensedate", "trip");
		// Under setting trip the new row gets no start date, yet city matching still fills
		// trip2from with 11.
		model = importInto(1, 1, null, PLANE);
		assertNull(model.getValue("trip2startdate", 0, 1));
		assertEquals("11", value(model, "trip2from", 0, 1));
	}

	@Test
	void foreignCurrencyMarksTheHeadAndTheTripRowWhenTheCompanySaysSo() {
		String usd = PLANE.replace("\"entryCurrencyId\": 1", "\"entryCurrencyId\": 2");
		// A USD line marks the head iscurrency and, since company 100 shows currency on trip rows,
		// sets trip 22's currency to 2.
		FormModel model = importInto(1, 1, null, usd);
		assertEquals("true 2 2", value(model, "iscurrency", 0, 0) + " " + value(model, "tripcurrency", 1, 0) + " "
				+ value(model, "entrycurrency", 0, 1));
		load();
		config("er_sysparam", "iscurrencyshowintripentry", "false");
		// With that parameter false the head is still marked but the trip row keeps currency 1;
		// the detail row gets 2 either way.
		model = importInto(1, 1, null, usd);
		assertEquals("true 1 2", value(model, "iscurrency", 0, 0) + " " + value(model, "tripcurrency", 1, 0) + " "
				+ value(model, "entrycurrency", 0, 1));
	}

	@Test
	void unmatchedOrAmbiguousCityAndUnknownSeatGradeLeaveFieldsEmpty() {
		// 拉萨 matches no division, 朝阳 matches two (15 and 16) so neither is chosen, and 头等舱 has no
		// seat grade row.
		FormModel model = importInto(1, 1, null, PLANE.replace("北京", "拉萨").replace("上海", "朝阳").replace("经济舱", "头等舱"));
		assertNull(model.getValue("trip2from", 0, 1));
		assertNull(model.getValue("trip2to", 0, 1));
		assertEquals("[]", value(model, "mulseatgrade", 0, 1));
	}
}
