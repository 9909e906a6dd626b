/*
 * Checks the OrderPoolUtils methods that read an entity's field metadata: the field-picker dialog
 * with its field tree, the design-context list of fields, and the text form of a saved filter
 * scheme. registerEntityType puts one order-pool entity type into the metadata cache for the whole
 * class. That type has a basedata field, a field not stored in the database, a field hidden from
 * forms and an entry with one field.
 */
package kd.mmc.mps.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

class OrderPoolMetadataTest {

    private static final String ENTITY = "mps_orderpoolmodel";

    @BeforeAll
    static void registerEntityType() {
        EntityMetadataCache.register(new MainEntityType(ENTITY, "订单池",
                new DynamicProperty("id", "ID"),
                new DynamicProperty("billno", "单据编号"),
                new DynamicProperty("qty", "数量"),
                new DynamicProperty("material", "物料").setBaseEntity("bd_material", "number", "name"),
                new DynamicProperty("remark", "备注").setDbIgnore(true),
                new DynamicProperty("internal", "内部").setFormDisVisit(true),
                new DynamicProperty("entryentity", "明细").setEntryProperties(new DynamicProperty("entryqty", "分录数量"))));
    }

    /**
     * Collects the id of each node in order, so a tree level can be compared as a list.
     */
    private static List<String> ids(JSONArray nodes) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            ids.add(nodes.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    void fieldPickerShowsTheEntitysFieldTree() {
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        // qty is passed as the selected field; the plugin's view records the form it is asked to
        // show, and the test reads it back from there.
        OrderPoolUtils.showSelectEntityFieldForm(plugin, "pickfield", ENTITY,
                EntityMetadataCache.getDataEntityType(ENTITY).getProperty("qty"));
        FormShowParameter shown = plugin.getView().getShownForms().get(0);
        assertEquals("msplan_billfieldselect", shown.getFormId());
        assertEquals("pickfield", shown.getCloseCallBack().getActionId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The tree arrives as a JSON string under treenodes, with the entity as its root and the
        // entity's display name as the root's text.
        JSONObject root = JSON.parseObject((String) shown.getCustomParams().get("treenodes"));
        assertEquals(ENTITY, root.getString("id"));
        assertEquals("订单池", root.getString("text"));
        JSONArray fields = root.getJSONArray("children");
        // remark, marked as not stored, is left out of the tree while internal, hidden from forms,
        // stays; entry fields sit under their entry with ids prefixed by the entry key.
        assertEquals(java.util.Arrays.asList("id", "billno", "qty", "material", "internal", "entryentity"), ids(fields));
        assertEquals("entryentity.entryqty", fields.getJSONObject(5).getJSONArray("children").getJSONObject(0).getString("id"));
    }

    @Test
    void designContextListsItemsWithRefProps() {
        // The design context is the other way round: internal is left out, and entry fields are
        // listed flat, each naming its entry as ParentId.
        List<Map<String, Object>> items = OrderPoolUtils.buildDesignContext(ENTITY);
        List<Object> keys = new ArrayList<>();
        for (Map<String, Object> item : items) {
            keys.add(item.get("Key"));
        }
        assertFalse(keys.contains("internal"));
        assertTrue(keys.contains("entryqty"));
        Map<String, Object> material = items.get(keys.indexOf("material"));
        assertEquals("BasedataField", material.get("_Type_"));
        assertEquals("bd_material", material.get("BaseEntityId"));
        assertEquals("物料", material.get("Name"));
        // RefProps holds one object per referenced property, in the order given to setBaseEntity,
        // so the second is name.
        JSONArray refProps = (JSONArray) material.get("RefProps");
        assertEquals("RefProp", refProps.getJSONObject(0).getString("_Type"));
        assertEquals("name", refProps.getJSONObject(1).getString("Name"));
        assertEquals("entryentity", items.get(keys.indexOf("entryqty")).get("ParentId"));
    }

    /**
     * Builds one filter row as a scheme stores it: the value wrapped in a one-element array of
     * {value}, then the logic and the left and right bracket strings.
     */
    private static String row(String field, String compare, String value, String logic, String left, String right) {
        JSONObject row = new JSONObject();
        row.put("fieldName", field);
        row.put("compareType", compare);
        row.put("value", JSON.parseArray("[{\"value\":" + JSON.toJSONString(value) + "}]"));
        row.put("logic", logic);
        row.put("leftBracket", left);
        row.put("rightBracket", right);
        return row.toJSONString();
    }

    @Test
    void filterSchemeAsTextWithFormulaRow() {
        // A row's logic joins it to the next row, "1" as or and "0" as and. The formula row shows
        // the base field's name and the formula, with @this replaced by that name, quotes dropped
        // and double spaces made single. Null brackets print nothing.
        String scheme = "{\"filterRow\":[" + row("billno", "=", "SO-1", "1", "(", "") + ","
                + row("qty_mmc_formula", "", "\"@this\"  *  2", "0", "", ")") + ","
                + row("qty", ">", "1", "0", null, null) + "]}";
        assertEquals("(单据编号 = SO-1 或者 数量 计算公式 数量 * 2 ) 并且 数量 > 1 ", OrderPoolUtils.translateJsonString(scheme, ENTITY));
    }

    @Test
    void longFilterTextIsCut() {
        // A 2500-character value makes the text too long, so it is cut to 1990 characters plus
        // "...", 1993 in all.
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 2500; i++) {
            value.append('x');
        }
        String text = OrderPoolUtils.translateJsonString("{\"filterRow\":[" + row("billno", "=", value.toString(), "0", "", "") + "]}", ENTITY);
        assertEquals(1993, text.length());
        assertTrue(text.startsWith("单据编号 = xxx") && text.endsWith("x..."));
    }
}
