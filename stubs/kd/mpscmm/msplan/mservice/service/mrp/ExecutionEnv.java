/*
 * Stand-in for the msplan app's ExecutionEnv (another app, not served): the params of one calc
 * run, kept in a cache per ctxId that every env of that ctxId shares.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionEnv {

    private static final Map<Long, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private final long ctxId;
    private Map<String, String> params = new HashMap<>();

    public ExecutionEnv(long ctxId) {
        this.ctxId = ctxId;
    }

    public long getCtxId() {
        return ctxId;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void loadCacheParams() {
        params = new HashMap<>(CACHE.getOrDefault(ctxId, new HashMap<>()));
    }

    public void refreshCache() {
        CACHE.put(ctxId, new HashMap<>(params));
    }
}
