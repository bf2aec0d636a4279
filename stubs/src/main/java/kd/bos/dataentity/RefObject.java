// Stand-in for the platform's reference holder: one value a callee can set for its caller.
package kd.bos.dataentity;

public class RefObject<T> {
	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
