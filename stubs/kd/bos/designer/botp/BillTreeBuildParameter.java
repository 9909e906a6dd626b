/*
 * Stand-in for the host platform's field-tree settings (kd.bos, not served).
 */
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

    private final MainEntityType mainType;
    private boolean includePKField;
    private boolean onlyPhysicsField;
    private IDataEntityProperty matchedProperty;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    /** Whether forms cannot use the property, as its own metadata says. */
    public boolean isFormDisVisitField(IDataEntityProperty property) {
        return property instanceof DynamicProperty && ((DynamicProperty) property).isFormDisVisit();
    }
}
