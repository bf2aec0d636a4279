package kd.fi.er.business.trip;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.fi.er.business.utils.ErCommonUtils;
import standin.Host;
import standin.SupplierServer;
import standin.Suppliers;
import standin.Store;

/** The supplier tests' store (src/test/resources/suppliers.json), fresh caches and the login server per test. */
abstract class SupplierStore {

	@BeforeEach
	void load() throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/suppliers.json")) {
			Store.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
		RequestContext.reset();
		Suppliers.clear();
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().remove(CacheFactory.keys().toArray(new String[0]));
		ErCommonUtils.putKeyValueToAppCache("TTripFieldMappingCacheToken", null);
		SupplierServer.start();
	}

	@AfterEach
	void stop() {
		SupplierServer.stop();
	}

	/** One runner command; a call's or invoke's return value. */
	static Object run(String... words) throws Exception {
		return ((JSONObject) Host.runAll(Arrays.asList(words))).get("return");
	}

	/** The supplier calls recorded, as "supplier call". */
	static List<String> calls() {
		return Suppliers.calls().stream().map(c -> c.getString("supplier") + " " + c.getString("call")).collect(Collectors.toList());
	}

	/** The ids of the rows the n-th recorded call carried. */
	static List<Long> rows(int n) {
		return Suppliers.calls().get(n).getJSONArray("rows").stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
	}
}
