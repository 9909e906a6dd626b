/*
 * Stand-in for the host platform's metadata cache (kd.bos, not served): the one registry of entity
 * types, filled by the host's part, behind MetadataServiceHelper and MetadataDao too.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The host's part: makes the entity type known. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.get(entityNumber);
    }
}
