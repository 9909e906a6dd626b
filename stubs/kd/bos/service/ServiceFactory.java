/*
 * Stand-in for the host platform's ServiceFactory (kd.bos, not served). The scheduler service sets
 * the state of sch_schedule and sch_job records; the permission service gives the current user's
 * data-permission filters, the plainest rule: the base data of the request's org.
 */
package kd.bos.service;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type == ScheduleManager.class) {
            return new ScheduleManager() {
                @Override
                public void enableSchedule(String scheduleId) {
                    ScheduleDao.setEnable("sch_schedule", scheduleId, true);
                }

                @Override
                public void enableJob(String jobId) {
                    ScheduleDao.setEnable("sch_job", jobId, true);
                }
            };
        }
        if (type == PermissionService.class) {
            return new PermissionService() {
                @Override
                public List<QFilter> getPermAndBdCtrlFilter(String appId, String entityNum, String permItemId) {
                    return Collections.singletonList(
                            BaseDataServiceHelper.getBaseDataFilter(entityNum, RequestContext.get().getOrgId()));
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
