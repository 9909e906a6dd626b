/*
 * Stand-in for the msplan app's calc runtime service IMRPCalcRuntimeService (another app, not
 * served). initRuntime creates the run log record whose id it returns; startCalc hands the run to
 * the calc engine, which is not rebuilt here, and answers with a new event id.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcRuntimeService {

    public Long initRuntime(String logEntity) {
        DynamicObject log = new DynamicObject(logEntity);
        SaveServiceHelper.update(log);
        return (Long) log.getPkValue();
    }

    public Long startCalc(Long logId, Object param, Long orgId, String orgName, String planEntity, String title,
                          String logEntity) {
        return DataStore.newId();
    }
}
