/*
 * Stand-in for the host platform's BusinessDataServiceHelper (kd.bos, not served): loads records
 * from the stand-in store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return first(DataStore.load(entityName, selectProperties, new QFilter[]{new QFilter("id", "=", pk)}, null));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(DataStore.load(entityName, selectProperties, filters, null));
    }

    /**
     * In this stub the filters are run against the store on every call and nothing is cached,
     * whereas the platform's helper serves these loads from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.load(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> records) {
        return records.isEmpty() ? null : records.get(0);
    }
}
