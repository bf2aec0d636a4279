// Stand-in for the platform's scheduler client: a dispatched job's task class is created by name and
// run on one of the host's pool threads (the runner waits for it).
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Pool;

public class JobClient {
	private static final Log LOG = LogFactory.getLog(JobClient.class);

	public static String dispatch(JobInfo jobInfo) {
		LOG.info("dispatch job {} ({}) as user {}", jobInfo.getId(), jobInfo.getName(), jobInfo.getRunByUserId());
		Pool.execute(() -> {
			try {
				AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
				task.execute(RequestContext.get(), jobInfo.getParams());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}, null);
		return jobInfo.getId();
	}
}
