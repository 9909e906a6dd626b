/*
 * Stand-in for the host platform's design item (kd.bos, not served): the entity, an entry or a
 * field.
 */
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private final String id;
    private final String parentId;
    private final String key;
    private final String name;

    public EntityItem(String id, String parentId, String key, String name) {
        this.id = id;
        this.parentId = parentId;
        this.key = key;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
