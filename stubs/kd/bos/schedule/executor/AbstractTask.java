/*
 * Stand-in for the host platform's scheduled task base (kd.bos, not served): the host's scheduler
 * calls execute with the job's params.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
