// Stand-in for the platform's client proxy: sets a property of a control on the client.
package kd.bos.form;

public interface IClientViewProxy {
	void setFieldProperty(String key, String property, Object value);
}
