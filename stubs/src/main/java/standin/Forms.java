// Stand-in host machinery: form definitions, read from src/main/resources/forms/<form number>.json:
// {"plugins": [class...], "fields": {name: type | {"type", "entity", "default", "fields"}}, "controls": {key: kind}}.
// Field types: text, combo, date, decimal, integer, boolean, basedata, mulbasedata, entry (with its own fields).
// A head field not listed under controls gets a control of its own kind.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;

public final class Forms {
	private Forms() {
	}

	/** One field: its type, the basedata entity it refers to, its default, and the entry holding it (null on the head). */
	public static final class Field implements IDataEntityProperty {
		public final String name;
		public final String type;
		public final String entity;
		public final String entry;
		public final Object defaultValue;

		Field(String name, String type, String entity, String entry, Object defaultValue) {
			this.name = name;
			this.type = type;
			this.entity = entity;
			this.entry = entry;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/** One form: its plug-in classes, its fields (entries' fields included, by name) and its controls (key -> kind). */
	public static final class Def {
		public final String number;
		public final List<String> plugins = new ArrayList<>();
		public final Map<String, Field> fields = new LinkedHashMap<>();
		public final Map<String, String> controls = new LinkedHashMap<>();

		Def(String number) {
			this.number = number;
		}
	}

	public static Def load(String number) {
		JSONObject json;
		try (InputStream in = Forms.class.getClassLoader().getResourceAsStream("forms/" + number + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("no form definition forms/" + number + ".json");
			}
			json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Def def = new Def(number);
		if (json.getJSONArray("plugins") != null) {
			json.getJSONArray("plugins").forEach(p -> def.plugins.add(p.toString()));
		}
		if (json.getJSONObject("fields") != null) {
			fields(def, json.getJSONObject("fields"), null);
		}
		if (json.getJSONObject("controls") != null) {
			json.getJSONObject("controls").forEach((k, v) -> def.controls.put(k, v.toString()));
		}
		def.fields.values().stream().filter(f -> f.entry == null && !"entry".equals(f.type) && !def.controls.containsKey(f.name))
				.forEach(f -> def.controls.put(f.name, f.type.endsWith("basedata") ? "basedata" : f.type));
		return def;
	}

	private static void fields(Def def, JSONObject fields, String entry) {
		fields.forEach((name, spec) -> {
			JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
			String type = spec instanceof JSONObject ? s.getString("type") : spec.toString();
			def.fields.put(name, new Field(name, type, s.getString("entity"), entry, s.get("default")));
			if (s.getJSONObject("fields") != null) {
				fields(def, s.getJSONObject("fields"), name);
			}
		});
	}

	/** A new control of the given kind. */
	public static Control control(String key, String kind) {
		switch (kind) {
			case "label":
				return new Label(key);
			case "text":
				return new TextEdit(key);
			case "date":
				return new DateEdit(key);
			case "org":
				return new OrgEdit(key);
			case "basedata":
				return new BasedataEdit(key);
			case "chart":
				return new Chart(key);
			case "progressbar":
				return new ProgressBar(key);
			case "custom":
				return new CustomControl(key);
			case "listbox":
				return new Listbox(key);
			case "toolbar":
				return new Toolbar(key);
			default:
				return new Control(key, kind);
		}
	}
}
