/*
 * Does the host's part for one run of an order-pool run plan on the stand-in host in stubs/: puts
 * a request context, an org and a run plan into the store, runs the scheduled task as the host's
 * scheduler would, and prints the run log the task wrote.
 */
package kd.mmc.mps.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.schedule.task.OrderPoolRunPlanScheduleTask;
import kd.mmc.mps.common.util.OrderPoolUtils;

/**
 * Runs one order-pool run plan end to end. It saves an org, makes it current, saves a plan with
 * two data sources, runs the task once, then prints the run log and the enabled data sources.
 */
public class RunPlanExample {

    public static void main(String[] args) {
        // The org is saved before the context is built because the context takes the org's primary
        // key, cast to Long, as its org id.
        DynamicObject org = new DynamicObject("bos_org");
        org.set("name", "Demo Manufacturing Org");
        SaveServiceHelper.save(org);
        RequestContext ctx = new RequestContext();
        ctx.setOrgId((Long) org.getPkValue());
        ctx.setCurrUserId(1001L);
        // Makes this context current before any plan is saved or run, so the later service-helper
        // calls and the task act for this org and user.
        RequestContext.set(ctx);

        DynamicObject plan = new DynamicObject("mps_orderpoolrunplan");
        plan.set("name", "Weekly order pool run");
        plan.set("number", "RP-0001");
        plan.set("createorg", org);
        // Two data-source rows, one enabled and one not, so the last printout can show which of
        // them count as enabled.
        DynamicObjectCollection sources = new DynamicObjectCollection();
        sources.add(dataSource("DS-SALES", true));
        sources.add(dataSource("DS-FORECAST", false));
        plan.set("entryentity_datasrc", sources);
        SaveServiceHelper.save(plan);

        Map<String, Object> params = new HashMap<>();
        params.put("taskId", plan.getPkValue());
        // The plan's primary key goes in under taskId, the only parameter passed, and the task
        // runs at once on this thread.
        new OrderPoolRunPlanScheduleTask().execute(ctx, params);

        // The log is looked up by plangram, which the task fills with the plan's key.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("mps_orderpool_runlog", null,
                new QFilter[]{new QFilter("plangram", "=", plan.getPkValue())});
        for (String field : new String[]{"number", "programname", "programnumber", "plangram", "status"}) {
            System.out.println(field + " = " + log.getString(field));
        }
        // Reloads the plan from the store so the enabled ids come from what was saved rather than
        // from the in-memory object.
        DynamicObject loaded = OrderPoolUtils.loadRunPlan("mps_orderpoolrunplan", (Long) plan.getPkValue());
        // Only DS-SALES is enabled, so its key is printed beside the list for comparison; it is
        // read through the first row's datasourcecode.id.
        System.out.println("enabled data sources = " + OrderPoolUtils.getDataSourceIdsIds(loaded)
                + " (DS-SALES is " + sources.get(0).getLong("datasourcecode.id") + ")");
    }

    /**
     * Saves the data-source record so it gets a key, then returns an unsaved entry row that points
     * at it; the row is stored later with the plan's entry collection.
     */
    private static DynamicObject dataSource(String number, boolean enabled) {
        DynamicObject source = new DynamicObject("mps_datasource");
        source.set("number", number);
        SaveServiceHelper.save(source);
        DynamicObject row = new DynamicObject("entryentity_datasrc");
        row.set("datasourcecode", source);
        row.set("isenable", enabled);
        return row;
    }
}
