// Stand-in for the platform's four-part value.
package kd.bos.dataentity;

public class FourTuple<A, B, C, D> {
	public A item1;
	public B item2;
	public C item3;
	public D item4;

	public FourTuple(A item1, B item2, C item3, D item4) {
		this.item1 = item1;
		this.item2 = item2;
		this.item3 = item3;
		this.item4 = item4;
	}
}
