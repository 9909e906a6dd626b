/*
 * Stand-in for the host platform's task store (kd.bos, not served): sch_task records.
 */
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class TaskDao {

    public void deleteTaskByScheduleId(String scheduleId) {
        for (DynamicObject task : DataStore.load("sch_task", "id",
                new QFilter[]{new QFilter("scheduleid", "=", scheduleId)}, null)) {
            DataStore.delete("sch_task", task.getPkValue());
        }
    }
}
