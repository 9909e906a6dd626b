/*
 * Exercises the step bookkeeping of OrderPoolUtils for an order-pool run plan against records
 * saved through TestHost. The step map comes from the business plan's cell JSON, whose algomodel
 * ids are looked up among mrp_algoregister records, with a fallback through the org's
 * mrp_calplanconfig when the plan names no business plan. The run log's needrunsteps_tag JSON then
 * decides which steps are skipped and when the plan's runstatus is cleared. TestHost.reset() runs
 * before each test, and the record it returns serves as the creating org.
 */
package kd.mmc.mps.common.util;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.record;
import static kd.mmc.mps.common.TestHost.rows;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.TestHost;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

class OrderPoolStepsTest {

    /**
     * Entity name of the run plan, used both for the saved plans and as the runtype that the
     * calplanconfig entry must match.
     */
    private static final String PLAN = "mps_orderpoolrunplan";

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // The record reset() returns is kept as the org that the calplanconfig and the fallback
        // lookup are keyed on.
        org = TestHost.reset();
    }

    /**
     * Reloads the plan by id, so assertions see the stored runstatus rather than the value on the
     * object the test holds.
     */
    private static String runStatus(DynamicObject plan) {
        return BusinessDataServiceHelper.loadSingle(id(plan), PLAN).getString("runstatus");
    }

    @Test
    void stepsToRunFromTheBusinessPlan() {
        // These two registrations are referenced by the business plan; the third, kd.Unused, is
        // referenced by no cell and must not appear in the map.
        DynamicObject first = save("mrp_algoregister", "algoimpletcalss", "kd.Step1");
        DynamicObject second = save("mrp_algoregister", "algoimpletcalss", "kd.Step2");
        save("mrp_algoregister", "algoimpletcalss", "kd.Unused");
        // Cells c1 and c2 point at the registrations by id; c3 holds an algomodel that matches no
        // registration and c4 is a plain string instead of an object, and neither adds a step.
        DynamicObject bizPlan = save("mrp_businessplan", "cellsdata_tag", "{\"c1\":{\"algomodel\":\"" + id(first)
                + "\"},\"c2\":{\"algomodel\":\"" + id(second) + "\"},\"c3\":{\"algomodel\":\"abc\"},\"c4\":\"x\"}");
        DynamicObject other = save("mrp_businessplan", "cellsdata_tag", "{}");
        // Enabled config with status C for the org; its mrp_runplan entry points at another
        // business plan, so only the entry whose runtype is PLAN may supply bizPlan in the
        // fallback below.
        save("mrp_calplanconfig", "status", "C", "enable", "1", "createorg", org, "entryentity", rows(
                record("entryentity", "runtype", "mrp_runplan", "bizplan", other),
                record("entryentity", "runtype", PLAN, "bizplan", bizPlan)));

        Map<String, Boolean> steps = OrderPoolUtils.buildNeedRunStepsMap(record(PLAN, "bussplan", bizPlan));
        // Keys keep the cell order c1 then c2, and each step maps to true.
        assertEquals(Arrays.asList("kd.Step1", "kd.Step2"), new java.util.ArrayList<>(steps.keySet()));
        assertTrue(steps.get("kd.Step2"));
        // With bussplan 0 but a createorg, the business plan is found through the org's config,
        // giving the same map as above.
        assertEquals(steps, OrderPoolUtils.buildNeedRunStepsMap(record(PLAN, "bussplan", 0L, "createorg", org)));
        // With neither a business plan nor an org there is nothing to look up, so the map is
        // empty.
        assertTrue(OrderPoolUtils.buildNeedRunStepsMap(record(PLAN, "bussplan", 0L)).isEmpty());
    }

    @Test
    void stepSkippedOnlyWhenMarkedFalse() {
        // Only A (boolean false) and B (the text FALSE) count as skipped; C, marked true, and the
        // absent D both run.
        DynamicObject log = record("mps_orderpool_runlog", "needrunsteps_tag", "{\"A\":false,\"B\":\"FALSE\",\"C\":true}");
        assertTrue(OrderPoolUtils.isStepNeedSkip(log, "A"));
        assertTrue(OrderPoolUtils.isStepNeedSkip(log, "B"));
        assertFalse(OrderPoolUtils.isStepNeedSkip(log, "C"));
        assertFalse(OrderPoolUtils.isStepNeedSkip(log, "D"));
    }

    @Test
    void runStatusResetAfterTheLastEnabledStep() {
        DynamicObject plan = save(PLAN, "name", "P", "runstatus", "1");
        // Three steps are marked true; D is false and _meta is a key of its own, and the
        // assertions below expect neither to be counted, so the reset falls on the third call.
        DynamicObject log = save("mps_orderpool_runlog", "plangram", id(plan), "plangramentity", PLAN,
                "needrunsteps_tag", "{\"A\":true,\"B\":true,\"C\":true,\"D\":false,\"_meta\":true}");
        // Both environments carry the same log id and the calls go one, two, one, so the count of
        // finished steps must be shared per log; counted per environment, neither would reach
        // three.
        ExecutionEnv one = new ExecutionEnv(id(log));
        ExecutionEnv two = new ExecutionEnv(id(log));
        OrderPoolUtils.resetRunStatusIfLastStep(one, log, null, false);
        OrderPoolUtils.resetRunStatusIfLastStep(two, log, null, false);
        // After two of the three counted calls the runstatus is still as saved.
        assertEquals("1", runStatus(plan));
        OrderPoolUtils.resetRunStatusIfLastStep(one, log, null, false);
        assertEquals("", runStatus(plan));
        // The reset writes runstatus only; the name saved with the plan survives.
        assertEquals("P", BusinessDataServiceHelper.loadSingle(id(plan), PLAN).getString("name"));
    }

    @Test
    void runStatusResetAtOnceOnFailedStepOrWithoutLog() {
        DynamicObject plan = save(PLAN, "runstatus", "1");
        DynamicObject log = save("mps_orderpool_runlog", "plangram", id(plan), "plangramentity", PLAN,
                "needrunsteps_tag", "{\"A\":true,\"B\":true}");
        // Passing true as the last argument clears runstatus at once, although both steps are
        // still pending.
        OrderPoolUtils.resetRunStatusIfLastStep(new ExecutionEnv(id(log)), log, null, true);
        assertEquals("", runStatus(plan));
        DynamicObject other = save(PLAN, "runstatus", "1");
        // Without a log, the plan given as third argument is reset directly.
        OrderPoolUtils.resetRunStatusIfLastStep(new ExecutionEnv(id(other)), null, other, false);
        assertEquals("", runStatus(other));
    }

    @Test
    void staleRunStatusRecoveredOnlyForFinishedLog() {
        DynamicObject finished = save(PLAN, "runstatus", "1", "runlog", id(save("mps_orderpool_runlog", "calculatestatus", "B")));
        // A log with calculatestatus B lets recoverStaleRunStatus clear runstatus and report true.
        assertTrue(OrderPoolUtils.recoverStaleRunStatus(finished));
        assertEquals("", runStatus(finished));
        DynamicObject running = save(PLAN, "runstatus", "1", "runlog", id(save("mps_orderpool_runlog", "calculatestatus", "C")));
        // With calculatestatus C it reports false and leaves runstatus as saved.
        assertFalse(OrderPoolUtils.recoverStaleRunStatus(running));
        assertEquals("1", runStatus(running));
    }
}
