// Stand-in host machinery: the runner. standin.Host <store.json> <command> [args...] runs one job on the
// store file, prints its result as JSON, and saves the store when the job changed it.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Host {
	/** One runner command: takes the words after its name, returns what is printed. */
	public interface Command {
		Object run(List<String> args) throws Exception;
	}

	private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

	static {
		COMMANDS.put("call", Host::call);
		COMMANDS.put("task", TaskRun::run);
		COMMANDS.put("invoke", Invoke::run);
		COMMANDS.put("form", FormView::run);
		COMMANDS.put("voucher", VoucherRun::run);
		COMMANDS.put("invoice-import", InvoiceImport::run);
	}

	private Host() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !COMMANDS.containsKey(args[1])) {
			System.err.println("usage: standin.Host <store.json> <" + String.join("|", COMMANDS.keySet()) + "> [args...]");
			System.exit(2);
		}
		Path store = Paths.get(args[0]);
		Store.load(store);
		Suppliers.open();
		Object result = Suppliers.close(runAll(Arrays.asList(args).subList(1, args.length)));
		System.out.println(JSON.toJSONString(Store.toJson(result), SerializerFeature.PrettyFormat,
				SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
		if (Store.version() != 0) {
			Store.save(store);
		}
		System.exit(0);
	}

	/** Commands separated by a lone "+" run in turn in this one host (one cache, one login server): one result each. */
	public static Object runAll(List<String> words) throws Exception {
		List<Object> results = new ArrayList<>();
		for (int from = 0, i = 0; i <= words.size(); i++) {
			if (i == words.size() || "+".equals(words.get(i))) {
				results.add(run(words.get(from), words.subList(from + 1, i)));
				from = i + 1;
			}
		}
		return results.size() == 1 ? results.get(0) : results;
	}

	/** Runs one command on the loaded store and waits for the work it started. */
	public static Object run(String command, List<String> args) throws Exception {
		Object result = COMMANDS.get(command).run(args);
		Pool.awaitAll(120);
		return result;
	}

	/** call <class>#<method> [json array]: a public static method, arguments converted to its parameter types. */
	static Object call(List<String> args) throws Exception {
		String[] target = args.get(0).split("#");
		JSONArray json = args.size() > 1 ? JSON.parseArray(args.get(1)) : new JSONArray();
		Method method = null;
		for (Method m : Class.forName(target[0]).getMethods()) {
			if (m.getName().equals(target[1]) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == json.size()) {
				method = m;
			}
		}
		if (method == null) {
			throw new NoSuchMethodException(args.get(0) + " with " + json.size() + " argument(s)");
		}
		Object[] values = new Object[json.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = JSON.parseObject(JSON.toJSONString(json.get(i)), method.getGenericParameterTypes()[i]);
		}
		return invoke(method, null, values);
	}

	/** Invokes a method; an exception it throws becomes the printed result. */
	public static Object invoke(Method method, Object target, Object[] values) throws IllegalAccessException {
		JSONObject out = new JSONObject(true);
		try {
			out.put("return", method.invoke(target, values));
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			out.put("exception", cause.getClass().getName());
			out.put("message", cause.getMessage());
		}
		return out;
	}
}
