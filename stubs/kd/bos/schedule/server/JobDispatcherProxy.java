/*
 * Stand-in for the host platform's job dispatcher (kd.bos, not served): jobs are sch_job records
 * and plans sch_schedule records of the stand-in store, both created disabled.
 */
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;

public class JobDispatcherProxy {

    public String createJob(JobInfo jobInfo) {
        DynamicObject job = new DynamicObject("sch_job");
        job.set("id", jobInfo.getId());
        job.set("number", jobInfo.getNumber());
        job.set("name", jobInfo.getName());
        job.set("taskclassname", jobInfo.getTaskClassname());
        job.set("taskdefineid", jobInfo.getTaskDefineId());
        job.set("params", jobInfo.getParams());
        job.set("enable", false);
        DataStore.save(job);
        return String.valueOf(job.getPkValue());
    }

    public void deleteJob(String jobId) {
        DataStore.delete("sch_job", jobId);
    }

    public String createPlan(PlanInfo planInfo) {
        DynamicObject plan = new DynamicObject("sch_schedule");
        plan.set("number", planInfo.getNumber());
        plan.set("name", planInfo.getName());
        plan.set("jobid", planInfo.getJobId());
        plan.set("starttime", planInfo.getStartTime());
        plan.set("endtime", planInfo.getEndTime());
        plan.set("cronexpression", planInfo.getCronExpression());
        plan.set("period", planInfo.getPeriod());
        plan.set("repeatmode", planInfo.getRepeatMode());
        plan.set("host", planInfo.getHost());
        plan.set("enable", false);
        DataStore.save(plan);
        return String.valueOf(plan.getPkValue());
    }

    public void deletePlan(String planId) {
        DataStore.delete("sch_schedule", planId);
    }
}
