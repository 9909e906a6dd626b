/*
 * Publishes and withdraws the automatic-confirm schedule of an order-pool run plan through the
 * scheduling platform. publishAutoConfirmSchedule first calls unPublishAutoConfirmSchedule. It
 * then builds a job and a plan whose ids and numbers derive from the run plan number, replaces any
 * schedule rows with that plan number, and either enables the periodic schedule or dispatches the
 * job once. The plan and job ids travel in the run plan's autoconfirmplanid and autoconfirmjobid
 * fields, and persistScheduleIds writes just those two fields back to the stored plan.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 订单池自动确认调度工具类
 */
public class AutoConfirmScheduleUtils {

    private static final Log log = LogFactory.getLog(AutoConfirmScheduleUtils.class);

    /**
     * Task class the created job runs; also the key used to find its task definition record.
     */
    private static final String AUTO_CONFIRM_TASK_CLASS = "kd.mmc.mps.common.schedule.task.AutoConfirmScheduleTask";

    /**
     * 发布自动确认调度计划
     * 周期不为 0 时按周期调度，否则立即分发一次作业
     *
     * @param runPlan 订单池运行方案
     */
    public static void publishAutoConfirmSchedule(DynamicObject runPlan) {
        // 先取消已有调度
        unPublishAutoConfirmSchedule(runPlan);

        // Cycle is in minutes; null or zero means a one-off dispatch instead of a repeating
        // schedule.
        BigDecimal cycleTime = runPlan.getBigDecimal("autoconfirmcycletime");
        // The plan number keys the job and plan ids, so republishing the same run plan reuses
        // them, and two plans with the same number would share them.
        String reqId = runPlan.getString("number");
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        // 初始化作业
        JobInfo jobInfo = initJobInfo(runPlan, reqId);
        String jobId = jobInfo.getId();
        // Deleting the fixed job id before createJob keeps one job per run plan even if an earlier
        // publish left one behind; from here on the id returned by createJob is used.
        jdp.deleteJob(jobId);
        jobId = jdp.createJob(jobInfo);
        runPlan.set("autoconfirmjobid", jobId);

        // 初始化调度计划
        PlanInfo planInfo = initPlanInfo(jobId, runPlan, cycleTime, reqId);
        // Every schedule row with the same plan number is disabled, deleted and stripped of its
        // tasks before the new plan is created, so repeated publishes do not stack schedules.
        DynamicObject[] oldPlans = BusinessDataServiceHelper.load("sch_schedule", "id",
                new QFilter[]{new QFilter("number", "=", planInfo.getNumber())});

        for (DynamicObject oldPlan : oldPlans) {
            String oldPlanId = oldPlan.getString("id");
            sdao.disableSchedule(oldPlanId);
            jdp.deletePlan(oldPlanId);
            tdao.deleteTaskByScheduleId(oldPlanId);
        }

        String planId = jdp.createPlan(planInfo);
        runPlan.set("autoconfirmplanid", planId);
        runPlan.set("autoconfirmjobid", jobId);
        // Saved right after creation so the ids reach the stored plan even if a later step throws.
        persistScheduleIds(runPlan);

        // 调度计划未创建成功时重试
        boolean isSuccess = sdao.existed(planId);
        // If the created plan is not found, createPlan is retried up to four more times (count 0
        // through 3); the last id is kept whether or not it was found.
        int count = 0;
        while (!isSuccess && count <= 3) {
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
            count++;
        }
        runPlan.set("autoconfirmplanid", planId);

        // 启用调度计划和作业
        if (cycleTime != null && cycleTime.compareTo(BigDecimal.ZERO) != 0) {
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
        } else {
            JobClient.dispatch(jobInfo);
        }

        // Saved again because the retry loop may have replaced planId.
        persistScheduleIds(runPlan);
        log.info("自动确认调度计划发布成功，运行方案: " + reqId + ", 周期: " + cycleTime + "分钟");
    }

    /**
     * 取消自动确认调度计划
     *
     * @param runPlan 订单池运行方案
     */
    public static void unPublishAutoConfirmSchedule(DynamicObject runPlan) {
        // Reads the ids from the in-memory run plan, so only what that object records is cleaned
        // up.
        String planId = runPlan.getString("autoconfirmplanid");
        String jobId = runPlan.getString("autoconfirmjobid");

        // 清理调度计划
        if (planId != null && !planId.isEmpty()) {
            // Plan cleanup and job cleanup sit in separate try blocks, so a failed plan deletion
            // is logged and the job is still deleted.
            try {
                JobDispatcherProxy jdp = new JobDispatcherProxy();
                ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
                TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

                jdp.deletePlan(planId);
                tdao.deleteTaskByScheduleId(planId);
                sdao.disableSchedule(planId);
            } catch (Exception e) {
                log.warn("清理自动确认调度计划异常: " + e.getMessage());
            }
        }

        // 清理作业
        if (jobId != null && !jobId.isEmpty()) {
            try {
                JobDispatcherProxy jdp = new JobDispatcherProxy();
                jdp.deleteJob(jobId);
            } catch (Exception e) {
                log.warn("清理自动确认调度作业异常: " + e.getMessage());
            }
        }

        // 清空ID字段
        runPlan.set("autoconfirmplanid", "");
        // The ids are cleared only on the object; to store the cleared values, call
        // persistScheduleIds afterwards.
        runPlan.set("autoconfirmjobid", "");
    }

    /**
     * 保存方案字段到数据库
     */
    public static void persistScheduleIds(DynamicObject runPlan) {
        Object pk = runPlan.getPkValue();
        // A null key or a Long key of zero is treated as a plan not yet saved, so there is no row
        // to update.
        if (pk == null || (pk instanceof Long && (Long) pk == 0L)) {
            return;
        }
        // Loads a fresh copy holding only the two id fields and copies them over, so only these
        // two values are taken from runPlan.
        DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(pk, "mps_orderpoolrunplan",
                "autoconfirmplanid,autoconfirmjobid");
        // A plan no longer in the database is skipped without error.
        if (dbObj == null) {
            return;
        }
        dbObj.set("autoconfirmplanid", runPlan.getString("autoconfirmplanid"));
        dbObj.set("autoconfirmjobid", runPlan.getString("autoconfirmjobid"));
        SaveServiceHelper.update(dbObj);
    }

    /**
     * 根据类名查询调度组件定义ID
     */
    private static String getTaskDefineId() {
        // Returns the definition's primary key as a string, or null when no definition matches the
        // class name; initJobInfo then leaves the task define id unset.
        DynamicObject taskDefine = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number",
                new QFilter[]{new QFilter("classname", "=", AUTO_CONFIRM_TASK_CLASS)});
        if (taskDefine == null) {
            return null;
        }
        return String.valueOf(taskDefine.getPkValue());
    }

    /**
     * 初始化作业信息
     */
    private static JobInfo initJobInfo(DynamicObject runPlan, String reqId) {
        // Job id and number are the same fixed string; plan number MP001 gives
        // JOB-AUTOCONFIRM-MP001.
        String jobNum = "JOB-AUTOCONFIRM-" + reqId;
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<>();

        params.put("name", runPlan.get("name"));
        params.put("number", runPlan.get("number"));
        // taskId carries the run plan id for the task class to read.
        params.put("taskId", runPlan.get("id"));

        jobInfo.setId(jobNum);
        jobInfo.setAppId("mps");
        jobInfo.setNumber(jobNum);
        jobInfo.setName(ResManager.loadKDString("orderpool自动确认订单-%s", "AutoConfirmScheduleUtils_0", "mmc-mps-common", reqId));
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunConcurrently(false);
        // The job runs under the org, user and language of the request that publishes it.
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());

        String taskDefineId = getTaskDefineId();
        if (taskDefineId != null) {
            jobInfo.setTaskDefineId(taskDefineId);
        }

        jobInfo.setTaskClassname(AUTO_CONFIRM_TASK_CLASS);
        jobInfo.setParams(params);

        return jobInfo;
    }

    /**
     * 初始化调度计划信息
     */
    private static PlanInfo initPlanInfo(String jobId, DynamicObject runPlan, BigDecimal cycleMinutes, String reqId) {
        PlanInfo planInfo = new PlanInfo();
        String planNum = "PLAN-AUTOCONFIRM-" + reqId;

        planInfo.setNumber(planNum);
        planInfo.setJobId(jobId);
        planInfo.setName(ResManager.loadKDString("orderpool自动确认订单-%s", "AutoConfirmScheduleUtils_0", "mmc-mps-common", reqId));

        Calendar startTime = Calendar.getInstance();
        planInfo.setStartTime(startTime);
        CalSetingUtils.setLostdate(planInfo, null);
        // Also writes the job id into runPlan, so this method changes its argument.
        runPlan.set("autoconfirmjobid", jobId);

        if (cycleMinutes != null && cycleMinutes.compareTo(BigDecimal.ZERO) != 0) {
            // 周期执行：cron 步长须小于上一级单位，不足一分钟按秒，不足一小时按分钟，不足一天按小时，否则按天
            int seconds = cycleMinutes.multiply(BigDecimal.valueOf(60)).intValue();
            String cronExpression;
            if (seconds < 60) {
                cronExpression = "0/" + Math.max(seconds, 1) + " * * * * ?";
            } else if (seconds < 3600) {
                cronExpression = "0 0/" + seconds / 60 + " * * * ?";
            } else if (seconds < 86400) {
                cronExpression = "0 0 0/" + seconds / 3600 + " * * ?";
            } else {
                // The day step counts from the 1st of each month, so it restarts at each month
                // boundary.
                cronExpression = "0 0 0 1/" + seconds / 86400 + " * ?";
            }
            planInfo.setCronExpression(cronExpression);
            planInfo.setPeriod(1);
        } else {
            // 不重复执行
            planInfo.setRepeatMode(RepeatModeEnum.NONE);
        }

        planInfo.setHost(CalSetingUtils.getHostIpAddress());

        return planInfo;
    }
}
