/*
 * Stand-in for the host platform's entity type (kd.bos, not served): an entity and its properties,
 * as the host registers them in EntityMetadataCache.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType {

    private final String name;
    private final String displayName;
    private final List<DynamicProperty> properties;

    public MainEntityType(String name, String displayName, DynamicProperty... properties) {
        this.name = name;
        this.displayName = displayName;
        this.properties = new ArrayList<>(Arrays.asList(properties));
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<DynamicProperty> getProperties() {
        return properties;
    }

    /** A property of the entity itself. */
    public DynamicProperty getProperty(String key) {
        for (DynamicProperty property : properties) {
            if (property.getName().equals(key)) {
                return property;
            }
        }
        return null;
    }

    /** A property of the entity or of one of its entries. */
    public IDataEntityProperty findProperty(String key) {
        return find(properties, key);
    }

    private static DynamicProperty find(List<DynamicProperty> properties, String key) {
        for (DynamicProperty property : properties) {
            DynamicProperty found = property.getName().equals(key) ? property
                    : property.getEntryProperties() == null ? null : find(property.getEntryProperties(), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
