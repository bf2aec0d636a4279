// Stand-in for the travel suppliers and the supplier-integration engine that talks to them (field-mapping
// invokes, the standard trip services, pushes): each call is recorded with the store rows it carries (loaded
// for the ids, filter or bill number it is given) and answered with success; a login answers a freshly
// generated token. The runner prints the calls recorded.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.service.iservice.ITripService;

public final class Suppliers {
	private static final List<JSONObject> CALLS = new CopyOnWriteArrayList<>();
	private static final String[] SHOWN = {"id", "number", "billno", "name", "billstatus", "reimbursetype", "accountid", "org"};

	private Suppliers() {
	}

	/** Every call recorded so far, oldest first. */
	public static List<JSONObject> calls() {
		return CALLS;
	}

	public static void clear() {
		CALLS.clear();
	}

	public static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** Records one call with the rows of the entity the filter selects (none without a filter); returns them. */
	public static List<DynamicObject> record(String supplier, String call, String entity, QFilter filter, Map<String, Object> params) {
		List<DynamicObject> rows = entity == null || filter == null ? new ArrayList<>() : Query.match(entity, new QFilter[] {filter});
		JSONObject c = new JSONObject(true);
		c.put("supplier", supplier);
		c.put("call", call);
		if (entity != null) {
			c.put("entity", entity);
			JSONArray shown = new JSONArray();
			rows.forEach(r -> shown.add(shown(r)));
			c.put("rows", shown);
		}
		JSONObject p = new JSONObject(true);
		if (params != null) {
			params.forEach((k, v) -> p.put(k, v instanceof QFilter ? null : Store.toJson(v)));
			p.values().removeIf(v -> v == null);
		}
		if (!p.isEmpty()) {
			c.put("params", p);
		}
		CALLS.add(c);
		return rows;
	}

	private static JSONObject shown(DynamicObject row) {
		JSONObject o = new JSONObject(true);
		for (String key : SHOWN) {
			if (row.containsProperty(key)) {
				Object v = row.get(key);
				o.put(key, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : Store.toJson(v));
			}
		}
		return o;
	}

	/** A push of rows given by id (one id or a collection of ids). */
	public static void send(String supplier, String call, String entity, Object ids, Map<String, Object> params) {
		record(supplier, call, entity, new QFilter("id", "in", ids), params);
	}

	/**
	 * The field-mapping engine: rows by the ids given, else by the params' filter "qall", else by their
	 * "billno". Answers one result with success and the data sent; er_biz_info (the supplier's business
	 * info) answers a fresh token.
	 */
	public static Object invoke(String supplier, String entity, Object[] pks, String mapping, Map<String, Object> params) {
		Map<String, Object> p = params == null ? new HashMap<>() : params;
		QFilter filter = pks != null ? new QFilter("id", "in", pks)
				: p.get("qall") instanceof QFilter ? (QFilter) p.get("qall")
				: p.get("billno") != null ? new QFilter("billno", "=", p.get("billno")) : null;
		List<DynamicObject> rows = record(supplier, mapping == null ? "invoke" : mapping, entity, filter, p);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", Boolean.TRUE);
		if ("er_biz_info".equals(entity)) {
			JSONObject module = new JSONObject();
			module.put("token", newToken());
			answer.put("data", Collections.singletonList(Collections.singletonMap("module", module)));
		} else {
			JSONArray data = new JSONArray();
			rows.forEach(r -> data.add(shown(r)));
			answer.put("data", data);
		}
		return new ArrayList<>(Collections.singletonList(answer));
	}

	/** The standard trip service of one supplier, by its service name. */
	public static ITripService service(String serviceName) {
		return new ITripService() {
			@Override
			public void synUserToTrip(Map<String, Object> params) {
				send(serviceName, "synUserToTrip", "bos_user", params.get("userList"), params);
			}

			@Override
			public void synOrgToTrip(Map<String, Object> params) {
				send(serviceName, "synOrgToTrip", "bos_org", params.get("orgList"), params);
			}

			@Override
			public String synReqbillToTrip(long billId, String syncstatus) {
				send(serviceName, "synReqbillToTrip", "er_tripreqbill", billId, Collections.singletonMap("syncstatus", syncstatus));
				return "200";
			}

			@Override
			public void synDilyVehicleToTrip(long billId, String syncstatus) {
				send(serviceName, "synDilyVehicleToTrip", "er_dailyvehiclebill", billId, Collections.singletonMap("syncstatus", syncstatus));
			}

			@Override
			public void synMealApplicationBillToTrip(long billId, String syncstatus) {
				send(serviceName, "synMealApplicationBillToTrip", "er_mealapplication_bill", billId, Collections.singletonMap("syncstatus", syncstatus));
			}

			@Override
			public void getInvoiceDetail(Map<String, List<Object>> accountOrderIds) {
				List<Object> ids = new ArrayList<>();
				accountOrderIds.values().forEach(ids::addAll);
				send(serviceName, "getInvoiceDetail", "er_invoiceorderbill", ids, Collections.singletonMap("accountOrderIds", accountOrderIds));
			}
		};
	}

	/** Runner hook before a command: starts the login server when the config points at it. */
	public static void open() throws java.io.IOException {
		SupplierServer.start();
	}

	/** Runner hook after a command: stops the login server and joins the calls recorded to the result. */
	public static Object close(Object result) {
		SupplierServer.stop();
		if (CALLS.isEmpty()) {
			return result;
		}
		JSONObject out = result instanceof JSONObject ? (JSONObject) result : new JSONObject(true);
		if (out != result) {
			out.put("result", result);
		}
		out.put("supplierCalls", new ArrayList<>(CALLS));
		return out;
	}
}
