/*
 * Registers as an F7 pre-selection listener but leaves the event unchanged.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BeforeManageOrgF7SelectListener implements BeforeF7SelectListener {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

	}

}
