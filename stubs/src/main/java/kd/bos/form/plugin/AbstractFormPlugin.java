// Stand-in for the platform's form plug-in base: the view it serves and the events the host sends it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control != null) {
				control.addClickListener(this);
			}
		}
	}

	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control control = getControl(key);
			if (control instanceof Toolbar) {
				((Toolbar) control).addItemClickListener(this);
			}
		}
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void clientCallBack(ClientCallBackEvent e) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}
}
