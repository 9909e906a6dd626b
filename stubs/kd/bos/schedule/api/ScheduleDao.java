/*
 * Stand-in for the host platform's schedule store (kd.bos, not served): sch_schedule records.
 */
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleDao {

    public void disableSchedule(String scheduleId) {
        setEnable("sch_schedule", scheduleId, false);
    }

    public boolean existed(String scheduleId) {
        return BusinessDataServiceHelper.loadSingle(scheduleId, "sch_schedule", "id") != null;
    }

    /** Sets the state of a stored job or plan; nothing when it is not stored. */
    public static void setEnable(String entity, String id, boolean enable) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity, "enable");
        if (record != null) {
            record.set("enable", enable);
            SaveServiceHelper.update(record);
        }
    }
}
