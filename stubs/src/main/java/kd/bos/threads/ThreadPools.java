// Stand-in for the platform's thread pools: work runs on the host's pool with the caller's context.
package kd.bos.threads;

import standin.Pool;

public class ThreadPools {
	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		Pool.execute(task, null);
	}
}
