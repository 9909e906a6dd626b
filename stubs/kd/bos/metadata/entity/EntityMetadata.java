/*
 * Stand-in for the host platform's entity design metadata (kd.bos, not served).
 */
package kd.bos.metadata.entity;

import java.util.List;

public class EntityMetadata {

    private final List<EntityItem<?>> items;

    public EntityMetadata(List<EntityItem<?>> items) {
        this.items = items;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
