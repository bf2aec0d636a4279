// Stand-in for a travel supplier's login server: an HTTP server on a loopback port that answers each login
// with a freshly generated token. The runner starts it when the store's config holds a URL beginning with
// the placeholder http://127.0.0.1:0, points those URLs at the real port while the command runs, and puts
// the placeholder back before the store is saved.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SupplierServer {
	public static final String PLACEHOLDER = "http://127.0.0.1:0";
	private static final Map<String, String> ORIGINAL = new LinkedHashMap<>();
	private static HttpServer server;

	private SupplierServer() {
	}

	public static synchronized void start() throws IOException {
		JSONObject config = Store.config();
		config.forEach((k, v) -> {
			if (v instanceof String && ((String) v).startsWith(PLACEHOLDER)) {
				ORIGINAL.put(k, (String) v);
			}
		});
		if (ORIGINAL.isEmpty() || server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", SupplierServer::login);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		ORIGINAL.forEach((k, v) -> config.put(k, base + v.substring(PLACEHOLDER.length())));
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		ORIGINAL.forEach(Store.config()::put);
		ORIGINAL.clear();
	}

	/** A login posts {"data": {"appid", "appsecret"}, "requestid", "version"}; both credentials are required. */
	private static void login(HttpExchange exchange) throws IOException {
		JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JSONObject data = request == null ? null : request.getJSONObject("data");
		JSONObject answer = new JSONObject(true);
		if (data == null || data.getString("appid") == null || data.getString("appsecret") == null) {
			answer.put("errcode", 1);
			answer.put("errmsg", "appid 或 appsecret 为空");
		} else {
			JSONObject token = new JSONObject(true);
			token.put("access_token", Suppliers.newToken());
			token.put("expires_in", 3600);
			answer.put("errcode", 0);
			answer.put("errmsg", "成功");
			answer.put("data", token);
			Map<String, Object> shown = new LinkedHashMap<>();
			shown.put("appid", data.getString("appid"));
			shown.put("requestid", request.getString("requestid"));
			shown.put("access_token", token.getString("access_token"));
			Suppliers.record("login server", "POST " + exchange.getRequestURI().getPath(), null, null, shown);
		}
		byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
