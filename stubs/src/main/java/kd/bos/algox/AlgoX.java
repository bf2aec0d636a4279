// Stand-in for the batch engine: sessions run in memory over the store.
package kd.bos.algox;

public class AlgoX {
	public static JobSession createSession(String name) {
		return new JobSession(name);
	}
}
