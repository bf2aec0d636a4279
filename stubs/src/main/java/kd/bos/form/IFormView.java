// Stand-in for the platform's form view: one open form with its model, page cache and controls.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	FormShowParameter getFormShowParameter();

	/** The control of the defined kind, or null for a key the form lacks. */
	<T extends Control> T getControl(String key);

	IDataModel getModel();

	IPageCache getPageCache();

	void showForm(FormShowParameter parameter);

	void showTipNotification(String text);

	void showMessage(String text);

	void addClientCallBack(String name, int milliseconds);

	void setEnable(Boolean enable, String... keys);

	void setVisible(Boolean visible, String... keys);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	Object getService(Class<?> type);
}
