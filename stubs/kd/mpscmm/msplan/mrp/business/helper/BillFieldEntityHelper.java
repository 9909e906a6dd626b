/*
 * Stand-in for the msplan app's BillFieldEntityHelper (another app, not served): one tree node per
 * property the parameter allows, an entry's fields under the entry's node.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.tree.TreeNode;

public class BillFieldEntityHelper {

    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
        List<TreeNode> nodes = new ArrayList<>();
        addNodes(nodes, parameter, parameter.getMainType().getProperties(), parameter.getMainType().getName(), "");
        return nodes;
    }

    private static void addNodes(List<TreeNode> nodes, BillTreeBuildParameter parameter,
                                 List<DynamicProperty> properties, String parentId, String prefix) {
        for (DynamicProperty property : properties) {
            if ("id".equals(property.getName()) ? !parameter.isIncludePKField()
                    : property.isDbIgnore() && parameter.isOnlyPhysicsField()) {
                continue;
            }
            String id = prefix + property.getName();
            nodes.add(new TreeNode(parentId, id, property.getDisplayName()));
            if (property.getEntryProperties() != null) {
                addNodes(nodes, parameter, property.getEntryProperties(), id, id + ".");
            }
        }
    }
}
