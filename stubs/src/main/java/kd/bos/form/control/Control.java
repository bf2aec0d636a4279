// Stand-in for the platform's form control: keeps what the plug-ins did to it (its record) and the
// listeners registered in the current request.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.form.control.events.ClickListener;

public class Control {
	private final String key;
	private final Map<String, Object> record = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();

	public Control(String key, String kind) {
		this.key = key;
		record.put("kind", kind);
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener listener) {
		listen("click", listener);
	}

	/** Stand-in's own: what was done to the control, by name (text, data, visible, enable, metadata...). */
	public Map<String, Object> record() {
		return record;
	}

	/** Stand-in's own: registers a listener of one event kind (click, item, f7, progress, listbox); one registered twice is held once. */
	public void listen(String event, Object listener) {
		List<Object> list = listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>());
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	@SuppressWarnings("unchecked")
	public <L> List<L> listeners(String event) {
		return new ArrayList<>((List<L>) (List<?>) listeners.getOrDefault(event, Collections.emptyList()));
	}

	/** Each request registers its listeners again. */
	public void clearListeners() {
		listeners.clear();
	}
}
