/*
 * Stand-in for the host platform's ScheduleManager service (kd.bos, not served), served by
 * ServiceFactory.
 */
package kd.bos.schedule.api;

public interface ScheduleManager {

    void enableSchedule(String scheduleId);

    void enableJob(String jobId);
}
