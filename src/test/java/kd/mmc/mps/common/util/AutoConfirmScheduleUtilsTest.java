/*
 * Checks publishing and unpublishing of a run plan's auto-confirm schedule. Publishing reads the
 * plan's cycle in minutes and writes a schedule numbered PLAN-AUTOCONFIRM- plus the plan number.
 * It also writes a job JOB-AUTOCONFIRM- plus the number, then stores both keys back on the plan.
 * Unpublishing deletes the schedule, its tasks and the job, and blanks both keys. setUp saves the
 * task definition the job is expected to name.
 */
package kd.mmc.mps.common.util;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.TestHost;

class AutoConfirmScheduleUtilsTest {

    private DynamicObject taskDefine;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        taskDefine = save("sch_taskdefine", "number", "AUTOCONFIRM",
                "classname", "kd.mmc.mps.common.schedule.task.AutoConfirmScheduleTask");
    }

    private static DynamicObject[] load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, null, new QFilter[]{new QFilter(field, "=", value)});
    }

    private static DynamicObject[] schedules() {
        // Schedules are found by number, built from the fixed prefix and the plan number RP-7.
        return load("sch_schedule", "number", "PLAN-AUTOCONFIRM-RP-7");
    }

    @Test
    void publishCyclicScheduleThenPublishAgain() {
        DynamicObject plan = save("mps_orderpoolrunplan", "name", "P", "number", "RP-7",
                "autoconfirmcycletime", new BigDecimal("15"));
        AutoConfirmScheduleUtils.publishAutoConfirmSchedule(plan);

        assertEquals(1, schedules().length);
        DynamicObject schedule = schedules()[0];
        // A 15-minute cycle becomes a cron firing at second 0 of every 15th minute.
        assertEquals("0 0/15 * * * ?", schedule.getString("cronexpression"));
        assertTrue(schedule.getBoolean("enable"));
        // The plan has no end date, so the schedule gets no end time.
        assertNull(schedule.get("endtime"));
        // The schedule is bound to this machine's address.
        assertEquals(CalSetingUtils.getHostIpAddress(), schedule.getString("host"));
        DynamicObject job = BusinessDataServiceHelper.loadSingle("JOB-AUTOCONFIRM-RP-7", "sch_job");
        assertTrue(job.getBoolean("enable"));
        // The job names the task definition by its key as a string, and its params map carries the
        // plan's key under taskId.
        assertEquals(String.valueOf(id(taskDefine)), job.getString("taskdefineid"));
        assertEquals(id(plan), ((java.util.Map<?, ?>) job.get("params")).get("taskId"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id(plan), "mps_orderpoolrunplan");
        // The schedule key and job number are written back to the stored plan, and its other
        // fields, such as name, are kept.
        assertEquals(schedule.getString("id"), stored.getString("autoconfirmplanid"));
        assertEquals("JOB-AUTOCONFIRM-RP-7", stored.getString("autoconfirmjobid"));
        assertEquals("P", stored.getString("name"));

        // Publishing again replaces the schedule: there is still one with that number, it has a
        // new key, and the plan points at the new one.
        AutoConfirmScheduleUtils.publishAutoConfirmSchedule(stored);
        assertEquals(1, schedules().length);
        assertNotEquals(schedule.getString("id"), schedules()[0].getString("id"));
        assertEquals(schedules()[0].getString("id"), BusinessDataServiceHelper
                .loadSingle(id(plan), "mps_orderpoolrunplan").getString("autoconfirmplanid"));
    }

    @Test
    void cyclesBelowAMinuteOrOfAnHourOrMoreStepInTheirUnit() {
        // Each pair is a cycle in minutes and its expected cron: 0.5 steps every 30 seconds, 120
        // every second hour on the hour, 1440 once a day at midnight.
        String[][] cases = {{"0.5", "0/30 * * * * ?"}, {"120", "0 0 0/2 * * ?"}, {"1440", "0 0 0 1/1 * ?"}};
        for (String[] cycleAndCron : cases) {
            DynamicObject plan = save("mps_orderpoolrunplan", "number", "RP-7",
                    "autoconfirmcycletime", new BigDecimal(cycleAndCron[0]));
            AutoConfirmScheduleUtils.publishAutoConfirmSchedule(plan);
            assertEquals(cycleAndCron[1], schedules()[0].getString("cronexpression"));
        }
    }

    @Test
    void publishWithCycleZeroDispatchesOnce() {
        // A zero cycle means a single run rather than a repeating schedule.
        DynamicObject plan = save("mps_orderpoolrunplan", "number", "RP-7", "autoconfirmcycletime", BigDecimal.ZERO);
        AutoConfirmScheduleUtils.publishAutoConfirmSchedule(plan);

        DynamicObject schedule = schedules()[0];
        // No repeat, no cron, the schedule left disabled, and one task created for it, so the run
        // is dispatched once.
        assertEquals(RepeatModeEnum.NONE, schedule.get("repeatmode"));
        assertNull(schedule.get("cronexpression"));
        assertFalse(schedule.getBoolean("enable"));
        assertEquals(1, load("sch_task", "scheduleid", schedule.getString("id")).length);
    }

    @Test
    void unpublishRemovesPlanTasksAndJob() {
        DynamicObject plan = save("mps_orderpoolrunplan", "number", "RP-7", "autoconfirmcycletime", BigDecimal.ZERO);
        AutoConfirmScheduleUtils.publishAutoConfirmSchedule(plan);
        // Publishing also sets the schedule key on the in-memory plan, so it can be read here
        // before unpublishing.
        String planId = plan.getString("autoconfirmplanid");

        AutoConfirmScheduleUtils.unPublishAutoConfirmSchedule(plan);
        assertEquals(0, schedules().length);
        assertEquals(0, load("sch_task", "scheduleid", planId).length);
        assertNull(BusinessDataServiceHelper.loadSingle("JOB-AUTOCONFIRM-RP-7", "sch_job"));
        // Unpublishing blanks both keys on the plan to empty strings, not null.
        assertEquals("", plan.getString("autoconfirmplanid"));
        assertEquals("", plan.getString("autoconfirmjobid"));
    }
}
