/*
 * Stand-in for the host platform's service dispatcher (kd.bos, not served): calls the named method
 * of a service that another app publishes, here its stand-in in stubs/.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msplan.mservice.service.mrp.MRPCalcRuntimeService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        // Only this one service is registered when the class loads, so any other cloud/app/service
        // name ends in IllegalArgumentException, while the platform's dispatcher reaches the
        // services that apps publish.
        SERVICES.put("mpscmm/msplan/IMRPCalcRuntimeService", new MRPCalcRuntimeService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
