/*
 * Loads voucher.json into the store before each test, calls ErDAPWriteBackImpl.writeBack with one
 * bill mapped to one voucher, and reads back bookeddate and hasvoucher with QueryServiceHelper.
 * Create and Submit copy the voucher date to the bill and to its linked plane, hotel and all-order
 * rows. Delete clears those dates and sets hasvoucher false. Voucher 9002 leaves the bill's
 * existing date and its orders unchanged while still setting the flag, and a bill type outside the
 * handled set gets only the flag.
 */
package kd.fi.er.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

/** Voucher write-back of the booked date through the expense bills' write-back class. */
class ErDAPWriteBackImplTest {

	@BeforeEach
	void load() throws IOException {
		try (InputStream in = getClass().getResourceAsStream("/voucher.json")) {
			Store.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	private static void writeBack(VoucherOperation operation, String entity, long billId, long voucherId) {
		// writeBack takes a map from bill id to voucher, so each call wraps a single pair.
		new ErDAPWriteBackImpl().writeBack(operation, entity, Map.of(billId, new Voucher(voucherId)));
	}

	/** bookeddate and hasvoucher of a row, e.g. "2024-03-05 true", "null" for no date. */
	private static String booked(String entity, String ordernumOrId) {
		// An all-digit key is matched as an id and anything else as an order number, so "1" finds
		// bill 1 and "P100" finds a plane order.
		String field = ordernumOrId.matches("\\d+") ? "id" : "ordernum";
		var row = QueryServiceHelper.queryOne(entity, "bookeddate,hasvoucher", new QFilter[] {new QFilter(field, "=", ordernumOrId)});
		String date = row.getString("bookeddate");
		// A row with no hasvoucher value, such as an order row, gives only the date, and
		// String.valueOf turns a null date into the text null.
		return row.get("hasvoucher") == null ? String.valueOf(date) : date + " " + row.get("hasvoucher");
	}

	@Test
	void createWritesVoucherDateToBillOrdersAndAllOrders() {
		writeBack(VoucherOperation.Create, "er_tripreimbursebill", 1, 9001);
		// Bill 1's orders P100 and H200 take its voucher date 2024-03-05 both in their own
		// entities and in er_allorderbill, while the unlinked P101 keeps 2023-12-31.
		assertEquals("2024-03-05 true", booked("er_tripreimbursebill", "1"));
		assertEquals("2024-03-05", booked("er_planebill", "P100"));
		assertEquals("2024-03-05", booked("er_hotelbill", "H200"));
		assertEquals("2024-03-05", booked("er_allorderbill", "P100"));
		assertEquals("2024-03-05", booked("er_allorderbill", "H200"));
		assertEquals("2023-12-31", booked("er_planebill", "P101"));
	}

	@Test
	void deleteClearsDatesAndStatus() {
		// Deleting bill 2's voucher clears the date of its order P101 in both entities.
		writeBack(VoucherOperation.Delete, "er_tripreimbursebill", 2, 9001);
		assertEquals("null false", booked("er_tripreimbursebill", "2"));
		assertEquals("null", booked("er_planebill", "P101"));
		assertEquals("null", booked("er_allorderbill", "P101"));
	}

	@Test
	void publicBillGoesThroughOrderentry() {
		// The public bill reaches P102 through orderentry, and Submit writes the date the same way
		// Create does.
		writeBack(VoucherOperation.Submit, "er_publicreimbursebill", 3, 9003);
		assertEquals("2024-03-20 true", booked("er_publicreimbursebill", "3"));
		assertEquals("2024-03-20", booked("er_planebill", "P102"));
		assertEquals("2024-03-20", booked("er_allorderbill", "P102"));
	}

	@Test
	void billWithoutVoucherKeepsDateAndOrders() {
		writeBack(VoucherOperation.Create, "er_tripreimbursebill", 2, 9002);
		assertEquals("2024-01-10 true", booked("er_tripreimbursebill", "2"));
		assertEquals("2023-12-31", booked("er_planebill", "P101"));
		assertEquals("2023-12-31", booked("er_allorderbill", "P101"));
	}

	@Test
	void billTypeOutsideListGetsOnlyStatus() {
		writeBack(VoucherOperation.Create, "er_contractbill", 4, 9001);
		assertEquals("null true", booked("er_contractbill", "4"));
	}

	@Test
	void gridBillSharesTripBillRecordsOnCreateAndDelete() {
		writeBack(VoucherOperation.Create, "er_tripreimbill_grid", 5, 9001);
		// The grid bill's create is read back as er_tripreimbursebill id 5, and its delete is read
		// through the grid entity, so both entities reach the same record.
		assertEquals("2024-03-05 true", booked("er_tripreimbursebill", "5"));
		assertEquals("2024-03-05", booked("er_hotelbill", "H201"));
		assertEquals("2024-03-05", booked("er_allorderbill", "H201"));
		writeBack(VoucherOperation.Delete, "er_tripreimbill_grid", 5, 9001);
		assertEquals("null false", booked("er_tripreimbill_grid", "5"));
		assertEquals("null", booked("er_hotelbill", "H201"));
		assertEquals("null", booked("er_allorderbill", "H201"));
	}
}
