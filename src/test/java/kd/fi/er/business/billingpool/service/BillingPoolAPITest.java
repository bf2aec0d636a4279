/*
 * Tests invoice-pool write-offs against the in-memory Store: each test loads three pool invoices,
 * builds write-off arguments from compact "billingid:amount" strings, runs BillingPoolAPI or
 * WriteOffBillingService, then reads balances, statuses, links and write-off records back.
 * Balances are oribalanceamount, and each record's execAmount holds the change it made to a
 * balance, negative when a write-off uses balance up.
 */
package kd.fi.er.business.billingpool.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.billingpool.api.BillingPoolAPI;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;
import standin.Store;

/** The invoice-pool jobs through BillingPoolAPI, then the rules they rest on. */
class BillingPoolAPITest {
	/**
	 * Over-limit message expected for FP2, the 80-unit invoice used in the over-balance cases.
	 */
	private static final String OVER = "发票(FP2)本次报销金额超出可用金额";

	@BeforeEach
	void pool() {
		// FP1 100, FP2 80 and FP3 50, all at full balance; only FP3 is expense-synced, which lets
		// its last reverse delete it.
		Store.load(JSON.parseObject("{'entities':{'er_billingpool':["
				+ "{'id':1,'invoiceno':'FP1','totalamount':100,'oribalanceamount':100,'invoicecurrency':{'id':1}},"
				+ "{'id':2,'invoiceno':'FP2','totalamount':80,'oribalanceamount':80,'invoicecurrency':{'id':1}},"
				+ "{'id':3,'invoiceno':'FP3','totalamount':50,'oribalanceamount':50,'isexpensesync':true}]}}"));
	}

	/** One argument per "billingid:amount", for bill tid on its entry tid; extra is added to each argument's JSON. */
	private static List<BillingWrtieBackArgs> args(long tid, String op, String extra, String... billingAmounts) {
		StringBuilder json = new StringBuilder("[");
		for (String ba : billingAmounts) {
			// With no amount part, as in "3", the reimburse amount defaults to 0; the bill number
			// is "BX" plus tid, and the entry id equals tid.
			String[] p = ba.split(":");
			json.append(json.length() > 1 ? "," : "").append("{'tid':").append(tid).append(",'billno':'BX").append(tid)
					.append("','tEntryid':").append(tid).append(",'operateType':'").append(op).append("','billingid':").append(p[0])
					.append(",'poolreimburseamount':").append(p.length > 1 ? p[1] : "0").append(extra).append('}');
		}
		return JSON.parseArray(json.append(']').toString(), BillingWrtieBackArgs.class);
	}

	private static void writeOff(long tid, String op, String... billingAmounts) {
		BillingPoolAPI.execWriteOff(args(tid, op, "", billingAmounts));
	}

	private static DynamicObject pool(long id) {
		return Store.rows("er_billingpool").stream().filter(r -> r.getLong("id") == id).findFirst().orElse(null);
	}

	private static int balance(long id) {
		return pool(id).getBigDecimal("oribalanceamount").intValue();
	}

	private static List<Integer> exec(String field) {
		return Store.rows("er_billing_writeoff_rec").stream().map(r -> r.getBigDecimal(field).intValue()).collect(Collectors.toList());
	}

	@Test
	void submitWritesOffEachRecord() {
		// FP1 drops from 100 to 70 and FP2 from 80 to 30; FP2 still has balance left and is
		// expected at J with BX9 both on its voucher row and in relbills.
		writeOff(9, "submit", "1:30", "2:50");
		assertEquals(2, Store.rows("er_billing_writeoff_rec").size());
		assertEquals(70, balance(1));
		assertEquals(30, balance(2));
		assertEquals(30, pool(1).getBigDecimal("oriusedamount").intValue());
		assertEquals("J", pool(2).getString("billstatus"));
		assertEquals("BX9", pool(2).getDynamicObjectCollection("voucherentity").get(0).getString("relbills"));
		assertEquals("BX9", pool(2).getString("relbills"));
	}

	@Test
	void reverseRestoresTheBalance() {
		writeOff(9, "submit", "2:50");
		// The reverse writes a second record of +50, bringing FP2 back to 80, and with no other
		// bill linked the status returns to E.
		writeOff(9, "unsubmit", "2:50");
		assertEquals(80, balance(2));
		assertEquals(List.of(-50, 50), exec("execAmount"));
		assertEquals("E", pool(2).getString("billstatus"));
	}

	@Test
	void saveLinksAndDeleteUnlinks() {
		// Save with zero amounts only links bill 9; deleting with just FP1 named unlinks FP1 and,
		// per the last assertion, also removes the expense-synced FP3 record.
		writeOff(9, "save", "1", "3");
		assertEquals(9L, pool(3).getDynamicObjectCollection("voucherentity").get(0).getLong("relbillid"));
		assertEquals("BX9", pool(1).getString("relbills"));
		writeOff(9, "delete", "1");
		assertTrue(pool(1).getDynamicObjectCollection("voucherentity").isEmpty());
		assertNull(pool(3));
	}

	@Test
	void validateWritesNothing() {
		// 30 from FP1 plus all 80 of FP2 pass; 90 exceeds FP2's 80 and throws, and a Store version
		// of 0 shows that neither call wrote.
		BillingPoolAPI.execWriteOffValidate(args(9, "submit", "", "1:30", "2:80"));
		KDBizException e = assertThrows(KDBizException.class, () -> BillingPoolAPI.execWriteOffValidate(args(9, "submit", "", "1:30", "2:90")));
		assertEquals(OVER, e.getMessage());
		assertEquals(0, Store.version());
	}

	@Test
	void deltaOverHistoryForwardAndReverse() {
		// Submit 100 then audit 80 on the same entry applies only the difference: balance 0 then
		// 20, recorded as -100 and +20; invalid adds back 80 to reach 100 and clears the
		// transfer-out amount and reason, so the inoutamount records read 10, 0, -10.
		BillingPoolAPI.execWriteOff(args(9, "submit", ",'inoutamount':10,'reasonfortransferout':'r'", "1:100"));
		BillingPoolAPI.execWriteOff(args(9, "audit", ",'inoutamount':10,'reasonfortransferout':'r'", "1:80"));
		assertEquals(20, balance(1));
		assertEquals(10, pool(1).getBigDecimal("inoutamount").intValue());
		assertEquals("r", pool(1).getString("reasonfortransferout"));
		writeOff(9, "invalid", "1:80");
		assertEquals(100, balance(1));
		assertEquals(0, pool(1).getBigDecimal("inoutamount").intValue());
		assertEquals("", pool(1).getString("reasonfortransferout"));
		assertEquals(List.of(-100, 20, 80), exec("execAmount"));
		assertEquals(List.of(10, 0, -10), exec("execinoutamount"));
	}

	@Test
	void statusRules() {
		// audit: multi-batch and not used up -> J, used up -> K; a reverse: other bills linked -> J, none -> E
		BillingPoolAPI.execWriteOff(args(9, "audit", ",'mutilreimburse':true", "1:40"));
		assertEquals("J", pool(1).getString("billstatus"));
		BillingPoolAPI.execWriteOff(args(10, "audit", ",'mutilreimburse':true", "1:60"));
		assertEquals("K", pool(1).getString("billstatus"));
		// Unsubmitting bill 10 still leaves bill 9 linked, so the status falls back to J rather
		// than E.
		writeOff(10, "unsubmit", "1:60");
		assertEquals("J", pool(1).getString("billstatus"));
		// Without mutilreimburse, an audit of only 30 out of FP2's 80 still yields K.
		writeOff(9, "audit", "2:30");
		assertEquals("K", pool(2).getString("billstatus"));
		writeOff(9, "unaudit", "2:30");
		assertEquals("E", pool(2).getString("billstatus"));
		// expense-synced: "invalid" with other links drops this bill's link -> J; the last link deletes the record
		writeOff(9, "submit", "3:10");
		writeOff(10, "submit", "3:10");
		writeOff(10, "invalid", "3:10");
		assertEquals("J", pool(3).getString("billstatus"));
		assertEquals("BX9", pool(3).getString("relbills"));
		writeOff(9, "unsubmit", "3:10");
		assertNull(pool(3));
	}

	@Test
	void validationBranches() {
		// A zero amount is rejected, and the unknown billing id 7 fails with its own message.
		assertEquals("发票(FP2)请填写本次报销金额", assertThrows(KDBizException.class, () -> writeOff(9, "submit", "2:0")).getMessage());
		assertEquals("billingid not found", assertThrows(KDBizException.class, () -> writeOff(9, "submit", "7:5")).getMessage());
		// excessreim lets 90 pass against FP2's 80.
		BillingPoolAPI.execWriteOffValidate(args(9, "submit", ",'excessreim':true", "2:90"));
		// a negative write-off raises the balance; undoing it must not bring the balance past the total
		writeOff(9, "submit", "2:-10");
		assertEquals(OVER, assertThrows(KDBizException.class, () -> writeOff(9, "unsubmit", "2:-10")).getMessage());
		assertEquals(90, balance(2));
		assertEquals(1, Store.rows("er_billing_writeoff_rec").size());
	}

	@Test
	void failedDeleteRollsBack() {
		// An invoice that the stubbed DAO returns but the Store does not hold; it is
		// expense-synced and linked only to bill 9, so unsubmit tries to delete it.
		DynamicObject gone = Store.toObject("er_billingpool", JSON.parseObject(
				"{'id':33,'invoiceno':'FP33','totalamount':50,'oribalanceamount':50,'isexpensesync':true,'voucherentity':[{'relbillid':9}]}"));
		WriteOffBillingService service = new WriteOffBillingService(args(9, "unsubmit", "", "33:5").get(0));
		service.setBillingDao(new BillingPoolDaoImpl("er_billingpool") {
			@Override
			public DynamicObject queryOne(String selectProperties, Long pk) {
				return gone;
			}
		});
		// The failed delete must leave no write-off record behind either.
		assertTrue(assertThrows(KDBizException.class, service::doWriteBack).getMessage().contains("not found"));
		assertTrue(Store.rows("er_billing_writeoff_rec").isEmpty());
	}
}
