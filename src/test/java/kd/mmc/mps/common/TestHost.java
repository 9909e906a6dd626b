/*
 * Test fixtures that play the host's part. reset clears the store, saves a fresh org and installs
 * a request context for it with user 7. The other helpers build records, save them, group them
 * into entry collections and read their keys. Tests call reset before saving, so every record
 * lands in an empty store.
 */
package kd.mmc.mps.common;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's part in the tests: an empty store, a request context, records put in. */
public final class TestHost {

    private TestHost() {
    }

    /** Empties the store and serves requests of a new org, which is returned. */
    public static DynamicObject reset() {
        DataStore.clear();
        // The org is saved before the context is built, so its key can serve as the context's org
        // id.
        DynamicObject org = save("bos_org", "name", "Org");
        RequestContext ctx = new RequestContext();
        ctx.setOrgId(id(org));
        ctx.setCurrUserId(7L);
        RequestContext.set(ctx);
        return org;
    }

    /**
     * namesAndValues alternates field name and value; an odd count makes the last read run past
     * the array's end and throw.
     */
    public static DynamicObject record(String entity, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    public static DynamicObject save(String entity, Object... namesAndValues) {
        DynamicObject record = record(entity, namesAndValues);
        SaveServiceHelper.save(record);
        return record;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    /**
     * Throws if the record has no key yet or its key is not a Long, so call it only on saved
     * records.
     */
    public static long id(DynamicObject record) {
        return (Long) record.getPkValue();
    }
}
