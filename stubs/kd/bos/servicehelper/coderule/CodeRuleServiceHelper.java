/*
 * Stand-in for the host platform's code rules (kd.bos, not served): a number made from the entity
 * and a running sequence per entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized String getNumber(String entityName, DynamicObject object, String orgId) {
        int seq = SEQUENCES.merge(entityName, 1, Integer::sum);
        return String.format("%s-%06d", entityName, seq);
    }
}
