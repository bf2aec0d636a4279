// Stand-in for the platform's listener called before a basedata F7 picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent evt);
}
