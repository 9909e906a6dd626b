/*
 * Stand-in for the host platform's metadata store (kd.bos, not served): the design items of an
 * entity, built from its type in EntityMetadataCache. The metadata id is the entity number.
 */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number) == null ? null : number;
    }

    /**
     * This stub ignores the category and builds the items from the runtime entity type, unlike the
     * platform, which reads the stored metadata of the requested category.
     */
    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        List<EntityItem<?>> items = new ArrayList<>();
        items.add(new EntityItem<>(type.getName(), "", type.getName(), type.getDisplayName()));
        addItems(items, type.getProperties(), type.getName());
        return new EntityMetadata(items);
    }

    private static void addItems(List<EntityItem<?>> items, List<DynamicProperty> properties, String parentId) {
        for (DynamicProperty property : properties) {
            String key = property.getName();
            if (property.getBaseEntityId() != null) {
                List<RefProp> refProps = new ArrayList<>();
                for (String refProp : property.getRefProps()) {
                    refProps.add(new RefProp(refProp));
                }
                items.add(new BasedataField(key, parentId, property.getDisplayName(), property.getBaseEntityId(), refProps));
            } else {
                items.add(new EntityItem<DynamicProperty>(key, parentId, key, property.getDisplayName()));
            }
            if (property.getEntryProperties() != null) {
                addItems(items, property.getEntryProperties(), key);
            }
        }
    }
}
