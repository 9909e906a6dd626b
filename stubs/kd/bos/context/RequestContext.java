/*
 * Stand-in for the host platform's request context (kd.bos, not served): the org and user of the
 * current request, set by the host for the thread that serves it.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long orgId;
    private long currUserId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** The host's part: makes ctx the context of the current thread. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
