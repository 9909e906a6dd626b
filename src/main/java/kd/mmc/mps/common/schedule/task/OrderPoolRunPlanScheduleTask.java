/*
 * Runs an order-pool run plan as a scheduled job. execute reads the plan id from the task
 * parameters, loads the plan and passes it to beforeCalculate, which reads mutex lock info for the
 * plan and calls runCal only when no lock info comes back. runCal asks the msplan runtime service
 * for a new run-log context, writeLog fills in and numbers that run-log record, and startCalc is
 * then called with the log id and the plan's creating org. Any failure other than the
 * already-running error clears the plan's publish status before it is rethrown under one failure
 * code.
 */
package kd.mmc.mps.common.schedule.task;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 排单计划运行任务
 */
public class OrderPoolRunPlanScheduleTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(OrderPoolRunPlanScheduleTask.class);

    private static final String MRP_MUTEX_GROUP_ID = "mmc.mps";

    /**
     * Error code for a run refused because the plan is locked; execute looks for it to leave the
     * publish status untouched.
     */
    private static final String RUN_PLAN_IS_RUNNING = "RUN_PLAN_IS_RUNNING";

    /**
     * The params map must hold the plan id under taskId as a Long, or the cast fails before any
     * work starts.
     */
    public void execute(RequestContext ctx,Map<String, Object> params) throws KDException {
        // 日志记录开始
        Long runPlanId = (Long) params.get("taskId");
        log.info(ResManager.loadKDString("开始执行订单池运行方案，ID: %d", "OrderPoolRunPlanScheduleTask_0", "mmc-mps-common", runPlanId));

        // 查找排单计划
        DynamicObject runPlan = loadRunPlan(runPlanId);

        // loadRunPlan runs before this try, so a missing plan surfaces as RUN_PLAN_NOT_FOUND,
        // unwrapped and without any change to publish status.
        try {
            // 执行排单
            beforeCalculate(runPlan);
            // Writes back the plan object that loadRunPlan read, which carries only the fields it
            // selected.
            SaveServiceHelper.update(runPlan);

            // 记录任务执行结果
            log.info(ResManager.loadKDString("订单池运行方案 %s (ID: %d) 执行成功。", "OrderPoolRunPlanScheduleTask_1", "mmc-mps-common", runPlan.getString("name"), runPlanId));
        } catch (Exception e) {
            // 异常处理：方案正在运行时不取消发布
            if (!(e instanceof KDException && RUN_PLAN_IS_RUNNING.equals(((KDException) e).getErrorCode().getCode()))) {
                // Any other failure unpublishes the plan and saves that at once; a lock conflict
                // leaves the plan published.
                runPlan.set("publishstatus", false);
                SaveServiceHelper.update(runPlan);
            }

            log.error(ResManager.loadKDString("执行订单池运行方案 %s (ID: %d) 时发生异常。", "OrderPoolRunPlanScheduleTask_2", "mmc-mps-common", runPlan.getString("name"), runPlanId), e);
            // The caller receives EXECUTE_RUN_PLAN_FAILED for every failure inside the try, the
            // lock conflict included, with the original exception as its argument.
            throw new KDException(new ErrorCode("EXECUTE_RUN_PLAN_FAILED", ResManager.loadKDString("执行运行方案失败", "OrderPoolRunPlanScheduleTask_3", "mmc-mps-common")), new Object[]{e});
        }
    }

    private DynamicObject loadRunPlan(Long runPlanId) {
        // Loads only the listed fields, including the data-source entry columns that
        // getDataSourceIdsIds reads.
        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle(runPlanId, "mps_orderpoolrunplan",
                "isdefaultscheme,status,enable,runlog,runstatus,publishstatus,ctrlstrategy,bussplan,entryentity_datasrc.isenable,"
                        + "entryentity_datasrc.datasourcecode,createorg,number,name");

        // Throwing here stops the job instead of running with no plan; writeLog reloads through
        // this method and gets the same guarantee.
        if (runPlan == null) {
            log.error(ResManager.loadKDString("无法找到ID为 %d 的订单池运行方案，任务终止。", "OrderPoolRunPlanScheduleTask_4", "mmc-mps-common", runPlanId));
            throw new KDException(new ErrorCode("RUN_PLAN_NOT_FOUND", ResManager.loadKDString("运行方案不存在", "OrderPoolRunPlanScheduleTask_5", "mmc-mps-common")));
        }

        return runPlan;
    }

    /**
     * A null plan is only logged and skipped; execute never passes one, because loadRunPlan throws
     * first.
     */
    private void beforeCalculate(DynamicObject runPlan) {
        if (runPlan == null) {
            log.error(ResManager.loadKDString("订单池运行方不存在，请检查数据。", "OrderPoolRunPlanScheduleTask_6", "mmc-mps-common"));
            return;
        }

        // 获取互斥锁
        Map<String, String> lockMap = null;
        // An IOException from creating or querying the mutex leaves lockMap null, so the
        // calculation goes ahead as if the plan were unlocked.
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            lockMap = mutex.getLockInfo(runPlan.getString("id"), MRP_MUTEX_GROUP_ID, "mps_orderpoolrunplan");
        } catch (IOException ioException) {
            // 处理互斥锁异常
            log.info(ResManager.loadKDString("获取互斥锁异常", "OrderPoolRunPlanScheduleTask_7", "mmc-mps-common"));
        }

        // 检查是否存在正在运行的计划
        if (lockMap != null) {
            // Any non-null lock info, even an empty map, counts as a run in progress.
            throw new KDException(new ErrorCode(RUN_PLAN_IS_RUNNING, ResManager.loadKDString("该排程方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算", "OrderPoolRunPlanScheduleTask_8", "mmc-mps-common")));
        } else {
            // 调用计算逻辑
            runCal(runPlan);
        }
    }

    /**
     * Order matters: the runtime context must exist before writeLog can load its run-log record by
     * that id, and startCalc then receives the saved log's id.
     */
    private void runCal(DynamicObject runPlan) {
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // 获取运行上下文
        Long ctxId = (Long) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "initRuntime", new Object[] { "mps_orderpool_runlog" });

        // 记录日志
        DynamicObject caculateLog = writeLog(ctxId, runPlan.getLong("id"));

        // 执行计算操作
        String title = ResManager.loadKDString("订单池运行", "OrderPoolRunPlanScheduleTask_9", "mmc-mps-common");
        // Positional arguments: log id, a null slot, the creating org's id and name, the plan
        // entity, the localized title and the run-log entity.
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                new Object[]{caculateLog.getLong("id"), null, org.getLong("id"), org.getString("name"), "mps_orderpoolrunplan", title, "mps_orderpool_runlog"});
    }

    /**
     * Reloads the plan from the database instead of reusing the caller's object, so the log copies
     * the stored org, id, name and number. ctxId must name an existing run-log record, since the
     * loaded log is used without a null check.
     */
    private DynamicObject writeLog(Long ctxId, Long runPlanId) {
        // 加载运行方案数据
        DynamicObject runPlan = loadRunPlan(runPlanId);

        // 加载计算日志数据
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, "mps_orderpool_runlog");

        // 设置日志数据
        DynamicObject org = runPlan.getDynamicObject("createorg");
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);
        caculateLog.set("status", "C");
        caculateLog.set("enable", "1");
        caculateLog.set("plantype", ResManager.loadKDString("订单履约", "OrderPoolRunPlanScheduleTask_11", "mmc-mps-common"));
        caculateLog.set("plangram", runPlan.getLong("id"));
        caculateLog.set("programname", runPlan.getString("name"));
        caculateLog.set("programnumber", runPlan.getString("number"));
        caculateLog.set("plangramentity", "mps_orderpoolrunplan");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("startdate", new Date());
        caculateLog.set("operatmode", ResManager.loadKDString("订单池运行方案", "OrderPoolRunPlanScheduleTask_10", "mmc-mps-common"));
        caculateLog.set("operatmodekey", "bos_list");
        caculateLog.set("runtype", "MPS");

        // 生成编码
        if (caculateLog.getString("number") == null || "".equals(caculateLog.getString("number"))) {
            // The number comes from the code rule for the run-log entity under the current context
            // org; if the rule yields nothing, the log's own id string becomes its number.
            String number = CodeRuleServiceHelper.getNumber("mps_orderpool_runlog", caculateLog, String.valueOf(RequestContext.get().getOrgId()));
            if (StringUtils.isNotEmpty(number)) {
                caculateLog.set("number", number);
            } else {
                caculateLog.set("number", caculateLog.getString("id"));
            }
        }

        // 保存日志数据
        SaveServiceHelper.update(caculateLog);
        return caculateLog;
    }

    /**
     * Collects the data-source ids of entries flagged isenable. A missing or empty entry
     * collection gives an empty set, and duplicate ids collapse into one.
     */
    public Set<Long> getDataSourceIdsIds(DynamicObject runPlan) {
        DynamicObjectCollection entryentityds=runPlan.getDynamicObjectCollection("entryentity_datasrc");
        Set<Long> allDataSourceIds = new HashSet<>();
        if (entryentityds != null && !entryentityds.isEmpty()) {
            Set<Long> idsFromThisConfig = entryentityds.stream()
                    .filter(e -> e.getBoolean("isenable"))
                    .map(e -> e.getLong("datasourcecode.id"))
                    .collect(Collectors.toSet());
            allDataSourceIds.addAll(idsFromThisConfig);
        }
        return allDataSourceIds;
    }
}
