// Stand-in for the finance cloud's thread service: work runs on the host's pool.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import standin.Pool;

public class ThreadService {
	public static void execute(Runnable task, TaskType type) {
		Pool.execute(task, null);
	}

	public static void execute(Runnable task, TaskType type, RequestContext context) {
		Pool.execute(task, context);
	}

	public static <T> Future<T> submit(Callable<T> task, TaskType type) {
		return Pool.submit(task, null);
	}
}
