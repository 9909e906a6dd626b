/*
 * Stand-in for the host platform's scheduler object factory (kd.bos, not served).
 */
package kd.bos.schedule.api;

public class ObjectFactory {

    public ScheduleDao getScheduleDao() {
        return new ScheduleDao();
    }

    public TaskDao getTaskDao() {
        return new TaskDao();
    }
}
