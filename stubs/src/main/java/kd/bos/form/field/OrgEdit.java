// Stand-in for the platform's org field control.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
	public OrgEdit(String key) {
		super(key, "org");
	}
}
