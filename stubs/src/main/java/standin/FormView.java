// Stand-in host machinery: one open form (IFormView) and the runner's `form` command. Each user action is one
// request: new plug-in instances, registerListener on each, then the event. After it the host runs due client
// callbacks and polls every started progress bar (each poll one request) until all are stopped or time is up.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
	private static final long TIME_LIMIT_MILLIS = 120_000;
	private static final long POLL_MILLIS = 100;

	private final Forms.Def def;
	private final FormShowParameter parameter;
	private final FormModel model;
	private final PageCache pageCache = new PageCache();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final List<AbstractFormPlugin> plugins = new CopyOnWriteArrayList<>();
	private final List<Object> notifications = new CopyOnWriteArrayList<>();
	private final List<Object> opened = new CopyOnWriteArrayList<>();
	private final List<FormView> openedViews = new CopyOnWriteArrayList<>();
	private final List<Object> pickers = new CopyOnWriteArrayList<>();
	private final Map<String, Long> callbacks = new LinkedHashMap<>();
	private final IClientViewProxy proxy = (key, property, value) -> record(key).put(property, value);
	private boolean timedOut;

	private FormView(FormShowParameter parameter) {
		this.parameter = parameter;
		this.def = Forms.load(parameter.getFormId());
		this.model = new FormModel(def);
		def.controls.forEach((k, kind) -> controls.put(k, Forms.control(k, kind)));
		model.setChangeListener((field, value) -> plugins
				.forEach(p -> p.propertyChanged(new PropertyChangedArgs(field, new ChangeData(value)))));
	}

	/** Opens a form (registerListener, afterCreateNewData) and lets it settle. */
	public static FormView open(FormShowParameter parameter) {
		FormView view = new FormView(parameter);
		// Only afterCreateNewData follows registerListener when a form opens here, whereas the
		// platform's form also fires other opening events, such as afterBindData, which plug-ins
		// in this stub never receive.
		view.request(() -> view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view))));
		return view;
	}

	public static FormView open(String formId, Map<String, Object> customParams) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getCustomParams().putAll(customParams);
		return open(parameter);
	}

	/** Sets a value as typed in, without events; a multi-basedata field takes a comma list of ids. */
	public void set(String field, Object value) {
		model.beginInit();
		try {
			model.setValue(field, value);
		} finally {
			model.endInit();
		}
	}

	/** A toolbar item click: beforeItemClick, then itemClick unless a listener cancelled it. */
	public void item(String itemKey) {
		request(() -> {
			for (Control c : controls.values()) {
				if (c instanceof Toolbar) {
					BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey);
					c.<ItemClickListener>listeners("item").forEach(l -> l.beforeItemClick(before));
					if (!before.isCancel()) {
						// Every toolbar's item listeners get the click, not just those of the
						// toolbar that holds the item, unlike the platform, which sends it only to
						// the toolbar clicked.
						c.<ItemClickListener>listeners("item").forEach(l -> l.itemClick(new ItemClickEvent(c, itemKey)));
					}
				}
			}
		});
	}

	public void click(String key) {
		request(() -> {
			Control c = existing(key);
			c.<ClickListener>listeners("click").forEach(l -> l.click(new EventObject(c)));
		});
	}

	/** A value changed by the user: propertyChanged to the plug-ins. */
	public void change(String field, Object value) {
		request(() -> model.setValue(field, value));
	}

	public void listbox(String key, String itemId) {
		request(() -> {
			Control c = existing(key);
			c.<ListboxClickListener>listeners("listbox").forEach(l -> l.listboxClick(new ListboxEvent(c, itemId)));
		});
	}

	/** Opens the F7 picker of a basedata field: beforeF7Select to its listeners, then the picker's choices. */
	public void f7(String field) {
		request(() -> {
			Control c = existing(field);
			Forms.Field f = def.fields.get(field);
			ListShowParameter p = new ListShowParameter();
			p.setFormId(f == null ? null : f.entity);
			p.setMultiSelect(f != null && "mulbasedata".equals(f.type));
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, p);
			c.<BeforeF7SelectListener>listeners("f7").forEach(l -> l.beforeF7Select(evt));
			// The picker's choices are all stored rows of the entity, narrowed only by a "range"
			// custom param, so list filters a listener puts on the parameter do not narrow them as
			// they would in the platform's picker.
			pickers.add(picker(field, p));
		});
	}

	public void close() {
		request(() -> plugins.forEach(p -> p.beforeClosed(new BeforeClosedEvent(this))));
	}

	private void request(Runnable event) {
		dispatch(event);
		settle();
	}

	private void dispatch(Runnable event) {
		plugins.clear();
		controls.values().forEach(Control::clearListeners);
		for (String name : def.plugins) {
			try {
				AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
				p.setView(this);
				plugins.add(p);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("form " + def.number + ": plug-in " + name, e);
			}
		}
		try {
			plugins.forEach(p -> p.registerListener(new EventObject(this)));
			event.run();
		} catch (RuntimeException e) {
			e.printStackTrace();
			notify("error", e.toString());
		}
	}

	/** Runs due client callbacks and polls running progress bars until none is left or time is up. */
	private void settle() {
		long end = System.currentTimeMillis() + TIME_LIMIT_MILLIS;
		while (true) {
			String due = null;
			long wait = Long.MAX_VALUE;
			synchronized (callbacks) {
				for (Map.Entry<String, Long> e : callbacks.entrySet()) {
					if (e.getValue() - System.currentTimeMillis() < wait) {
						due = e.getKey();
						wait = e.getValue() - System.currentTimeMillis();
					}
				}
			}
			List<ProgressBar> running = running();
			if (due == null && running.isEmpty()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				timedOut = true;
				return;
			}
			if (due != null && wait <= 0) {
				synchronized (callbacks) {
					callbacks.remove(due);
				}
				dispatch(() -> plugins.forEach(p -> p.clientCallBack(new ClientCallBackEvent(this))));
				continue;
			}
			for (ProgressBar bar : running) {
				if (bar.isRunning()) {
					dispatch(() -> bar.<ProgresssListener>listeners("progress").forEach(l -> l.onProgress(new ProgressEvent(bar))));
				}
			}
			sleep(running.isEmpty() ? wait : Math.min(wait, POLL_MILLIS));
		}
	}

	private List<ProgressBar> running() {
		List<ProgressBar> bars = new ArrayList<>();
		controls.values().stream().filter(c -> c instanceof ProgressBar && ((ProgressBar) c).isRunning())
				.forEach(c -> bars.add((ProgressBar) c));
		return bars;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(Math.max(1, millis));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Control existing(String key) {
		Control c = controls.get(key);
		if (c == null) {
			throw new IllegalArgumentException("form " + def.number + " has no control " + key);
		}
		return c;
	}

	private Map<String, Object> record(String key) {
		Control c = controls.get(key);
		if (c == null) {
			System.err.println("WARN standin.FormView: form " + def.number + " has no control " + key);
			return new LinkedHashMap<>();
		}
		return c.record();
	}

	private void notify(String type, String text) {
		JSONObject n = new JSONObject(true);
		n.put("type", type);
		n.put("text", text);
		notifications.add(n);
	}

	/** What the picker would list: the basedata entity's rows, within the "range" custom param when given. */
	private JSONObject picker(String field, ListShowParameter p) {
		JSONObject out = new JSONObject(true);
		out.put("field", field);
		out.put("formId", p.getFormId());
		out.put("multiSelect", p.isMultiSelect());
		out.put("showUsed", p.isShowUsed());
		out.put("showApproved", p.isShowApproved());
		out.put("customParams", new LinkedHashMap<>(p.getCustomParams()));
		Object range = p.getCustomParams().get("range");
		List<String> ids = new ArrayList<>();
		if (range != null) {
			for (Object id : range instanceof Collection ? (Collection<?>) range : Arrays.asList(range)) {
				ids.add(Values.toStr(id));
			}
		}
		List<String> choices = new ArrayList<>();
		if (p.getFormId() != null) {
			for (DynamicObject row : new ArrayList<>(Store.rows(p.getFormId()))) {
				String id = Values.toStr(row.getPkValue());
				if (range == null || ids.contains(id)) {
					choices.add(row.get("name") == null ? id : id + " " + row.get("name"));
				}
			}
		}
		out.put("choices", choices);
		return out;
	}

	/** The model values, every control's record, notifications, forms opened, pickers and the page cache. */
	public JSONObject print() {
		JSONObject out = new JSONObject(true);
		out.put("form", def.number);
		out.put("params", new LinkedHashMap<>(parameter.getCustomParams()));
		out.put("model", compact(model.getDataEntity(), true));
		JSONObject records = new JSONObject(true);
		controls.forEach((k, c) -> {
			synchronized (c.record()) {
				records.put(k, new LinkedHashMap<>(c.record()));
			}
		});
		out.put("controls", records);
		out.put("notifications", new ArrayList<>(notifications));
		out.put("formsOpened", new ArrayList<>(opened));
		out.put("f7", new ArrayList<>(pickers));
		out.put("pageCache", pageCache.getAll());
		if (timedOut) {
			out.put("timedOut", true);
		}
		return out;
	}

	/** A row in full; a basedata value inside it as its id, number and name. */
	private static Object compact(Object v, boolean whole) {
		if (v instanceof DynamicObject) {
			JSONObject o = new JSONObject(true);
			((DynamicObject) v).values().forEach((k, x) -> {
				if (whole || "id".equals(k) || "number".equals(k) || "name".equals(k)) {
					o.put(k, compact(x, false));
				}
			});
			return o;
		}
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			((Collection<?>) v).forEach(x -> a.add(compact(x, true)));
			return a;
		}
		return Store.toJson(v);
	}

	/** Stand-in's own: the forms this one opened, each already open. */
	public List<FormView> openedViews() {
		return openedViews;
	}

	/** Stand-in's own: the notifications shown, each {type, text}. */
	public List<Object> notifications() {
		return notifications;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public FormModel getModel() {
		return model;
	}

	@Override
	public PageCache getPageCache() {
		return pageCache;
	}

	/** Opens the named form in the same host; its model and notifications are kept with the opening form's. */
	@Override
	public void showForm(FormShowParameter p) {
		JSONObject o = new JSONObject(true);
		o.put("formId", p.getFormId());
		o.put("showType", p.getOpenStyle().getShowType());
		o.put("customParams", new LinkedHashMap<>(p.getCustomParams()));
		try {
			// The child form opens at once inside this call, with its plug-ins run before showForm
			// returns, and its errors are recorded, not thrown; the platform only asks the client
			// to open it, and the child's events come in later requests.
			FormView child = open(p);
			openedViews.add(child);
			JSONObject printed = child.print();
			o.put("model", printed.get("model"));
			o.put("notifications", printed.get("notifications"));
		} catch (RuntimeException | LinkageError e) {
			o.put("error", e.toString());
		}
		opened.add(o);
	}

	@Override
	public void showTipNotification(String text) {
		notify("tip", text);
	}

	@Override
	public void showMessage(String text) {
		notify("message", text);
	}

	@Override
	public void addClientCallBack(String name, int milliseconds) {
		synchronized (callbacks) {
			callbacks.put(name, System.currentTimeMillis() + milliseconds);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			record(key).put("enable", enable);
		}
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			record(key).put("visible", visible);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		((Map<String, Object>) record(key).computeIfAbsent("metadata", k -> new LinkedHashMap<>())).putAll(metadata);
	}

	@Override
	public Object getService(Class<?> type) {
		// Any other service type gives null in this stub, for instance IPageCache, which the
		// platform's view supplies.
		return type == IClientViewProxy.class ? proxy : null;
	}

	/** form <formNumber> [param=value...] [set f=v | item key | click key | change f=v | listbox key=item | f7 field | close]... */
	static Object run(List<String> args) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(args.get(0));
		int i = 1;
		for (; i < args.size() && args.get(i).contains("="); i++) {
			String[] kv = args.get(i).split("=", 2);
			parameter.setCustomParam(kv[0], kv[1]);
		}
		FormView view = open(parameter);
		while (i < args.size()) {
			String action = args.get(i++);
			if ("close".equals(action)) {
				view.close();
				continue;
			}
			String arg = args.get(i++);
			String[] kv = arg.split("=", 2);
			Object value = kv.length < 2 || kv[1].isEmpty() ? null : kv[1];
			switch (action) {
				case "set":
					view.set(kv[0], value);
					break;
				case "change":
					view.change(kv[0], value);
					break;
				case "listbox":
					view.listbox(kv[0], kv[1]);
					break;
				case "item":
					view.item(arg);
					break;
				case "click":
					view.click(arg);
					break;
				case "f7":
					view.f7(arg);
					break;
				default:
					throw new IllegalArgumentException("unknown form action " + action);
			}
		}
		Pool.awaitAll(30);
		return view.print();
	}
}
