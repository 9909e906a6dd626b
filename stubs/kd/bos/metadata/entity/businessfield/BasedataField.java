/*
 * Stand-in for the host platform's base-data field design item (kd.bos, not served).
 */
package kd.bos.metadata.entity.businessfield;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<DynamicProperty> {

    private final String baseEntityId;
    private final List<RefProp> refProps;

    public BasedataField(String key, String parentId, String name, String baseEntityId, List<RefProp> refProps) {
        super(key, parentId, key, name);
        this.baseEntityId = baseEntityId;
        this.refProps = refProps;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
