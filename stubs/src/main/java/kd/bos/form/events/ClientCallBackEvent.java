// Stand-in for the platform's client callback event (a callback the form asked for with addClientCallBack).
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public ClientCallBackEvent(Object source) {
		super(source);
	}
}
