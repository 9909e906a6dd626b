/*
 * Stand-in for the host platform's data mutex (kd.bos, not served): locks on data ids per group
 * and entity, held in this process.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    /** Takes the lock; false when it is held already. */
    public boolean require(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>();
        info.put("dataObjId", dataObjId);
        info.put("groupId", groupId);
        info.put("entityKey", entityKey);
        synchronized (LOCKS) {
            return LOCKS.putIfAbsent(groupId + "|" + entityKey + "|" + dataObjId, info) == null;
        }
    }

    /** Who holds the lock, or null when nothing does. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            return LOCKS.get(groupId + "|" + entityKey + "|" + dataObjId);
        }
    }

    @Override
    public void close() throws IOException {
    }
}
