/*
 * Checks the scheduled task that runs an order-pool run plan. A successful run writes one run log
 * copied from the plan and leaves publishstatus true. A locked, unknown or failing plan makes the
 * task throw KDException. Each test starts from an empty store, and run drives the task with the
 * plan's key under taskId.
 */
package kd.mmc.mps.common.schedule.task;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.record;
import static kd.mmc.mps.common.TestHost.rows;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mutex.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.TestHost;

class OrderPoolRunPlanScheduleTaskTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        org = TestHost.reset();
    }

    private static void run(long planId) {
        // The plan's key goes in under taskId, the only parameter passed.
        Map<String, Object> params = Collections.singletonMap("taskId", planId);
        new OrderPoolRunPlanScheduleTask().execute(RequestContext.get(), params);
    }

    private static DynamicObject[] logs() {
        // Loads every run log without a filter, so the count tells how many logs the runs wrote.
        return BusinessDataServiceHelper.load("mps_orderpool_runlog", null, null);
    }

    @Test
    void runWritesNumberedLogOfThePlan() {
        DynamicObject plan = save("mps_orderpoolrunplan", "name", "Weekly", "number", "RP-1", "createorg", org,
                "publishstatus", true);
        run(id(plan));
        assertEquals(1, logs().length);
        DynamicObject log = logs()[0];
        assertEquals("Weekly", log.getString("programname"));
        assertEquals("RP-1", log.getString("programnumber"));
        // The log's createorg is the plan's org, and plangram holds the plan's key.
        assertEquals(id(org), log.getLong("createorg.id"));
        assertEquals(id(plan), log.getLong("plangram"));
        // The log number begins with the log entity's name followed by a dash.
        assertTrue(log.getString("number").startsWith("mps_orderpool_runlog-"));
        assertTrue(BusinessDataServiceHelper.loadSingle(id(plan), "mps_orderpoolrunplan").getBoolean("publishstatus"));
    }

    @Test
    void lockedPlanIsNotRun() throws Exception {
        DynamicObject plan = save("mps_orderpoolrunplan", "name", "Locked", "createorg", org, "publishstatus", true);
        // Takes the data lock on the plan's id, in group mmc.mps for the plan entity, before the
        // run. The test then expects a throw, no log and an unchanged publishstatus.
        assertTrue(MutexFactory.createDataMutex().require(plan.getString("id"), "mmc.mps", "mps_orderpoolrunplan"));
        assertThrows(KDException.class, () -> run(id(plan)));
        assertEquals(0, logs().length);
        assertTrue(BusinessDataServiceHelper.loadSingle(id(plan), "mps_orderpoolrunplan").getBoolean("publishstatus"));
    }

    @Test
    void unknownPlanThrows() {
        assertThrows(KDException.class, () -> run(42L));
        assertEquals(0, logs().length);
    }

    @Test
    void failingRunStoresPublishStatusFalseAndThrows() {
        // A plan with no createorg and one enabled data-source row that names no source; the test
        // expects this run to fail.
        DynamicObject plan = save("mps_orderpoolrunplan", "name", "No org", "publishstatus", true,
                "entryentity_datasrc", rows(record("entryentity_datasrc", "isenable", true)));
        assertThrows(KDException.class, () -> run(id(plan)));
        // After the failure, publishstatus is stored as false, while the rest of the plan,
        // including its name and entry rows, is kept.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id(plan), "mps_orderpoolrunplan");
        assertFalse(stored.getBoolean("publishstatus"));
        assertEquals("No org", stored.getString("name"));
        assertEquals(1, stored.getDynamicObjectCollection("entryentity_datasrc").size());
    }
}
