/*
 * Checks that OrderPoolUtils loads run plans and run logs from the store and collects the enabled
 * data sources of a plan, and that OrderPoolRunPlanScheduleTask gives the same data-source ids as
 * the utility.
 */
package kd.mmc.mps.common.util;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.record;
import static kd.mmc.mps.common.TestHost.rows;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.TestHost;
import kd.mmc.mps.common.schedule.task.OrderPoolRunPlanScheduleTask;

class OrderPoolUtilsTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        org = TestHost.reset();
    }

    @Test
    void enabledDataSourcesOfRunPlan() {
        DynamicObject sales = save("mps_datasource", "number", "SALES");
        DynamicObject forecast = save("mps_datasource", "number", "FORECAST");
        // Three data-source rows: forecast is disabled, and sales appears twice, once enabled with
        // true and once with "1"; the expected single sales id means disabled rows drop out, "1"
        // counts as enabled and duplicates collapse into one set entry.
        DynamicObject plan = save("mps_orderpoolrunplan", "createorg", org, "entryentity_datasrc", rows(
                record("entryentity_datasrc", "datasourcecode", sales, "isenable", true),
                record("entryentity_datasrc", "datasourcecode", forecast, "isenable", false),
                record("entryentity_datasrc", "datasourcecode", sales, "isenable", "1")));
        DynamicObject loaded = OrderPoolUtils.loadRunPlan("mps_orderpoolrunplan", id(plan));
        assertEquals(Collections.singleton(id(sales)), OrderPoolUtils.getDataSourceIdsIds(loaded));
        assertEquals(Collections.singleton(id(sales)), new OrderPoolRunPlanScheduleTask().getDataSourceIdsIds(loaded));
    }

    @Test
    void loadRunPlanAndRunLog() {
        // remark is saved but loads back as null, so loadRunPlan reads only a chosen set of fields
        // that leaves remark out, while shipleadtime comes back as the int 3.
        DynamicObject plan = save("mps_orderpoolrunplan", "name", "P", "shipleadtime", 3, "remark", "not selected");
        DynamicObject loaded = OrderPoolUtils.loadRunPlan("mps_orderpoolrunplan", id(plan));
        assertEquals("P", loaded.getString("name"));
        assertEquals(3, loaded.getInt("shipleadtime"));
        assertNull(loaded.get("remark"));
        DynamicObject log = save("mps_orderpool_runlog", "calculatestatus", "C");
        assertEquals("C", OrderPoolUtils.loadRunLog("mps_orderpool_runlog", id(log)).getString("calculatestatus"));
    }
}
