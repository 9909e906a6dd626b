/*
 * Stand-in for the host platform's entity property (kd.bos, not served), registered by the host
 * with its metadata: stored in a column or not, visible to forms or not, the base data it refers
 * to with the ref props read from it, or the fields of an entry.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String displayName;
    private boolean dbIgnore;
    private boolean formDisVisit;
    private String baseEntityId;
    private List<String> refProps = new ArrayList<>();
    private List<DynamicProperty> entryProperties;

    public DynamicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public DynamicProperty setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
        return this;
    }

    public boolean isFormDisVisit() {
        return formDisVisit;
    }

    public DynamicProperty setFormDisVisit(boolean formDisVisit) {
        this.formDisVisit = formDisVisit;
        return this;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public List<String> getRefProps() {
        return refProps;
    }

    public DynamicProperty setBaseEntity(String baseEntityId, String... refProps) {
        this.baseEntityId = baseEntityId;
        this.refProps = Arrays.asList(refProps);
        return this;
    }

    /** The fields of an entry; null for a field. */
    public List<DynamicProperty> getEntryProperties() {
        return entryProperties;
    }

    public DynamicProperty setEntryProperties(DynamicProperty... entryProperties) {
        this.entryProperties = Arrays.asList(entryProperties);
        return this;
    }
}
