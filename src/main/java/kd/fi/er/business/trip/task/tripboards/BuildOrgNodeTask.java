/*
 * Scheduled task that drops the cached organisation map and tree entries and then calls
 * OrgTreeBuilder.getInstance. Any failure is logged rather than thrown, so the scheduler sees the
 * run as finished.
 */
package kd.fi.er.business.trip.task.tripboards;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;

public class BuildOrgNodeTask  extends AbstractTask {
    private static final Log logger = LogFactory.getLog(BuildOrgNodeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            // Both keys are removed before getInstance is called, so that call runs with neither
            // entry present in the distributed cache.
            cache.remove("org_map");
            cache.remove("org_tree");
            OrgTreeBuilder.getInstance();
        } catch (Exception ex) {
            logger.error("org tree build failed", ex);
        }
    }
}
