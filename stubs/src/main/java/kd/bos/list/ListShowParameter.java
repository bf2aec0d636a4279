// Stand-in for the platform's list (F7 picker) show parameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private boolean multiSelect;
	private boolean showUsed = true;
	private boolean showApproved = true;

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isShowUsed() {
		return showUsed;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	public boolean isShowApproved() {
		return showApproved;
	}

	public void setShowApproved(boolean showApproved) {
		this.showApproved = showApproved;
	}
}
