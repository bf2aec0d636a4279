// Stand-in host machinery: the invoice-import command. It plays the invoice-import flow of an open trip
// reimbursement bill: the stored bill opened in a form model, the invoice lines imported under one trip row, and
// the model's trip and detail rows printed. Like an import into an open bill it changes only the form's model.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

public final class InvoiceImport {
	public static final String BILL = "er_tripreimbursebill";

	private InvoiceImport() {
	}

	/** invoice-import <billId> <tripRow> <invoices.json> [selectedDetailRowId] */
	public static Object run(List<String> args) throws Exception {
		List<ExpenseEntryBO> lines = lines(new String(Files.readAllBytes(Paths.get(args.get(2))), StandardCharsets.UTF_8));
		FormModel model = importInvoices(Long.parseLong(args.get(0)), Integer.parseInt(args.get(1)), lines,
				args.size() > 3 ? Long.valueOf(args.get(3)) : null);
		return print(model);
	}

	/** The invoice lines of an invoices file: a JSON array of ExpenseEntryBO fields. */
	public static List<ExpenseEntryBO> lines(String json) {
		return JSON.parseObject(json, new TypeReference<List<ExpenseEntryBO>>() {
		}, Feature.SupportNonPublicField);
	}

	/** Opens the bill, focuses the trip row, finds the selected detail row and runs the import. */
	public static FormModel importInvoices(long billId, int tripRow, List<ExpenseEntryBO> lines, Long selectedId) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, BILL);
		if (bill == null) {
			throw new IllegalArgumentException("no " + BILL + " with id " + billId);
		}
		FormModel model = new FormModel(Forms.load(BILL), bill);
		model.setEntryCurrentRowIndex("tripentry", tripRow);
		DynamicObject selected = null;
		if (selectedId != null) {
			for (DynamicObject row : model.getEntryEntity("entryentity")) {
				// the row as the page sent it when the user selected it
				selected = selectedId.equals(row.getLong("id")) ? Store.copy(row) : selected;
			}
			if (selected == null) {
				throw new IllegalArgumentException("no detail row " + selectedId + " under trip row " + tripRow);
			}
		}
		// the invoice config from the store's er_stdconfig (see README)
		InvoiceConfig config = new InvoiceConfig(Values.toBool(ErStdConfig.get("invoice_orgoffset")),
				ErStdConfig.get("invoice_expensedate"));
		new CreateTripItemEntryServiceImpl(new InvoiceContext(lines, config, selected), model).process();
		return model;
	}

	/** The bill's head flags and its trip and detail rows; a reference as "id name", a multi-reference as a list. */
	static JSONObject print(FormModel model) {
		DynamicObject bill = model.getDataEntity();
		JSONObject out = new JSONObject(true);
		for (String key : new String[] {"billno", "currency", "iscurrency", "istravelers"}) {
			out.put(key, show(bill.get(key)));
		}
		out.put("tripentry", show(bill.getDynamicObjectCollection("tripentry")));
		out.put("dataChanged", model.isDataChanged());
		return out;
	}

	private static Object show(Object v) {
		if (v instanceof DynamicObjectCollection) {
			List<Object> list = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				list.add(row.containsProperty("fbasedataid") ? show(row.get("fbasedataid")) : showRow(row));
			}
			return list;
		}
		if (v instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) v;
			return ref.get("name") == null ? ref.getPkValue() : ref.getPkValue() + " " + ref.get("name");
		}
		return Store.toJson(v);
	}

	private static JSONObject showRow(DynamicObject row) {
		JSONObject o = new JSONObject(true);
		for (Map.Entry<String, Object> e : row.values().entrySet()) {
			o.put(e.getKey(), show(e.getValue()));
		}
		return o;
	}
}
