// Stand-in host machinery: the host's worker threads; each task gets a copy of the caller's request context,
// and the runner waits for all submitted work before it prints.
package standin;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public final class Pool {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-pool");
		t.setDaemon(true);
		return t;
	});
	private static final List<Future<?>> PENDING = new CopyOnWriteArrayList<>();

	private Pool() {
	}

	public static <T> Future<T> submit(Callable<T> task, RequestContext context) {
		RequestContext rc = context == null ? RequestContext.get().copy() : context.copy();
		Future<T> f = EXECUTOR.submit(() -> {
			RequestContext.copyAndSet(rc);
			try {
				return task.call();
			} catch (Exception | Error e) {
				System.err.println("ERROR standin.Pool: background task failed: " + e);
				e.printStackTrace();
				throw e;
			}
		});
		PENDING.add(f);
		return f;
	}

	public static Future<?> execute(Runnable task, RequestContext context) {
		return submit(() -> {
			task.run();
			return null;
		}, context);
	}

	/** Waits until no submitted work is left (work may submit more), up to the given seconds. */
	public static void awaitAll(long seconds) {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!PENDING.isEmpty() && System.currentTimeMillis() < end) {
			Future<?> f = PENDING.get(0);
			try {
				f.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				// the failure was reported by the task itself
			}
			if (f.isDone()) {
				PENDING.remove(f);
			}
		}
	}
}
