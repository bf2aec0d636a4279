// Stand-in host machinery: the voucher engine's call of a bill write-back.
// voucher <writeBackClass> <Create|Submit|AdjustBillno|Delete> <billEntity> <billId>=<voucherId>[,...]
// prints, per entity, the rows the write-back changed (id and the new values of the changed fields).
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;

public final class VoucherRun {
	private VoucherRun() {
	}

	static Object run(List<String> args) throws Exception {
		AbstractDapWriteBackImpl writeBack = (AbstractDapWriteBackImpl) Class.forName(args.get(0))
				.getDeclaredConstructor().newInstance();
		Map<Long, Voucher> billToVch = new LinkedHashMap<>();
		for (String pair : args.get(3).split(",")) {
			String[] ids = pair.split("=");
			billToVch.put(Long.valueOf(ids[0].trim()), new Voucher(Long.valueOf(ids[1].trim())));
		}
		Map<String, List<DynamicObject>> before = Store.snapshot();
		writeBack.writeBack(VoucherOperation.valueOf(args.get(1)), args.get(2), billToVch);
		return changes(before);
	}

	/** Rows that differ from the snapshot, matched by id: the id and each changed field's new value. */
	static JSONObject changes(Map<String, List<DynamicObject>> before) {
		JSONObject out = new JSONObject(true);
		Store.all().forEach((entity, rows) -> {
			JSONArray changed = new JSONArray();
			for (DynamicObject row : rows) {
				DynamicObject old = before.getOrDefault(entity, List.of()).stream()
						.filter(r -> r.getLong("id") == row.getLong("id")).findFirst().orElse(new DynamicObject(entity));
				JSONObject diff = new JSONObject(true);
				row.values().forEach((k, v) -> {
					if (!Objects.equals(JSON.toJSONString(Store.toJson(v)), JSON.toJSONString(Store.toJson(old.get(k))))) {
						diff.put(k, Store.toJson(v));
					}
				});
				if (!diff.isEmpty()) {
					JSONObject item = new JSONObject(true);
					item.put("id", row.getPkValue());
					item.putAll(diff);
					changed.add(item);
				}
			}
			if (!changed.isEmpty()) {
				out.put(entity, changed);
			}
		});
		return out;
	}
}
