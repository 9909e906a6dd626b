/*
 * Stand-in for the host platform's job client (kd.bos, not served): a dispatch records one sch_task
 * of the job, under the plan of that job if there is one. The task class is not run here.
 */
package kd.bos.schedule.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {

    public static String dispatch(JobInfo jobInfo) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("sch_schedule", "id",
                new QFilter[]{new QFilter("jobid", "=", jobInfo.getId())});
        DynamicObject task = new DynamicObject("sch_task");
        task.set("jobid", jobInfo.getId());
        task.set("scheduleid", plan == null ? null : plan.getString("id"));
        task.set("taskclassname", jobInfo.getTaskClassname());
        SaveServiceHelper.update(task);
        return task.getString("id");
    }
}
