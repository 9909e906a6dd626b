/*
 * Stand-in for the host platform's SaveServiceHelper (kd.bos, not served): writes into the
 * stand-in store the properties each object holds; a new object gets its id here.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void update(DynamicObject object) {
        DataStore.save(object);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
    }

    /** The host's part: puts new records into the store. */
    public static void save(DynamicObject... objects) {
        update(objects);
    }
}
