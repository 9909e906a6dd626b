/*
 * Stand-in for the manufacturing extension's RequireTypeHelper (another app, not served), on the
 * stand-in store: bd_materialmftinfo (createorg, material, manustrgroup) maps a material of an org
 * to its manufacturing strategy group; a bd_manustrgroup's entryentity rows hold a manustrategy
 * (whose requiretype is a bd_requirementtype) and a priority, the lowest number first.
 */
package kd.bos.ext.mmc.business.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RequireTypeHelper {

    /** material id (text) to its strategy group id, for the materials of the org that have one. */
    public static Map<String, Long> queryManuStrGroup(Long orgId, Set<Long> materialIds) {
        Map<String, Long> groups = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_materialmftinfo", "material,manustrgroup",
                new QFilter[]{new QFilter("createorg", "=", orgId), new QFilter("material", "in", materialIds)})) {
            if (row.getLong("manustrgroup") != 0L) {
                groups.put(row.getString("material"), row.getLong("manustrgroup"));
            }
        }
        return groups;
    }

    /** group id to the requirement type of its highest-priority strategy row that passes the filter. */
    public static Map<Long, DynamicObject> queryPriorityRequireType(Set<Long> groupIds, QFilter filter) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bd_manustrgroup",
                "id,entryentity.priority priority,entryentity.manustrategy.requiretype requiretype",
                new QFilter[]{new QFilter("id", "in", groupIds), filter}));
        rows.sort(Comparator.comparingInt(row -> row.getInt("priority")));
        Map<Long, DynamicObject> types = new HashMap<>();
        for (DynamicObject row : rows) {
            if (row.getLong("requiretype") != 0L && !types.containsKey(row.getLong("id"))) {
                types.put(row.getLong("id"),
                        BusinessDataServiceHelper.loadSingle(row.getLong("requiretype"), "bd_requirementtype"));
            }
        }
        return types;
    }
}
