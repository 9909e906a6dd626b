/*
 * Checks the OrderPoolUtils methods that fill blank fields of order-pool records in place.
 * Delivery lead time and warning days come from a parameter record. The default requirement type
 * comes from the material's manufacturing strategy group. Product line, family, series and model
 * come from the material. A field counts as blank when it is 0 or unset; a field already set, even
 * to a negative number, is kept.
 */
package kd.mmc.mps.common.util;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.record;
import static kd.mmc.mps.common.TestHost.rows;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.TestHost;

class OrderPoolFillTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        org = TestHost.reset();
    }

    private static DynamicObject order(Object... namesAndValues) {
        // Orders are built in memory and never saved; the fill methods change these objects
        // directly.
        return record("mps_orderpoolmodel", namesAndValues);
    }

    @Test
    void deliverLeadTimeFilledWhereZero() {
        DynamicObject blank = order("deliverleadtime", 0);
        DynamicObject set = order("deliverleadtime", -3);
        // Only the zero lead time takes shipleadtime 5; -3 counts as set and stays.
        OrderPoolUtils.fillDeliverLeadTime(Arrays.asList(blank, set), record("p", "shipleadtime", 5));
        assertEquals(5, blank.getInt("deliverleadtime"));
        assertEquals(-3, set.getInt("deliverleadtime"));
        DynamicObject untouched = order("deliverleadtime", 0);
        // A parameter of 0 leaves a zero field at 0.
        OrderPoolUtils.fillDeliverLeadTime(Arrays.asList(untouched), record("p", "shipleadtime", 0));
        assertEquals(0, untouched.getInt("deliverleadtime"));
    }

    @Test
    void warningDaysFilledIndependently() {
        DynamicObject blank = order("earlywarningdays", 0, "delaywarningdays", 0);
        DynamicObject set = order("earlywarningdays", 2, "delaywarningdays", 0);
        // Each warning field is filled on its own: early warning 0 takes 3, delay warning stays 0
        // because the parameter's is 0 too, and the preset early warning 2 stays.
        OrderPoolUtils.fillWarningDays(Arrays.asList(blank, set), record("p", "earlywarningdays", 3, "delaywarningdays", 0));
        assertEquals(3, blank.getInt("earlywarningdays"));
        assertEquals(0, blank.getInt("delaywarningdays"));
        assertEquals(2, set.getInt("earlywarningdays"));
    }

    /**
     * Gives the material a strategy group with two entries, PROJECT at priority 2 and STOCK at
     * priority 1, and returns the two types as {stock, project}.
     */
    private DynamicObject[] requireTypesOfMaterial(DynamicObject material) {
        DynamicObject stock = save("bd_requirementtype", "number", "STOCK", "projectreq", "0");
        DynamicObject project = save("bd_requirementtype", "number", "PROJECT", "projectreq", "1");
        DynamicObject group = save("bd_manustrgroup", "entryentity", rows(
                record("entryentity", "priority", 2, "manustrategy", save("bd_manustrategy", "requiretype", project)),
                record("entryentity", "priority", 1, "manustrategy", save("bd_manustrategy", "requiretype", stock))));
        save("bd_materialmftinfo", "createorg", org, "material", material, "manustrgroup", group);
        return new DynamicObject[]{stock, project};
    }

    @Test
    void defaultRequireTypeOfTheMaterialsGroup() {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject[] types = requireTypesOfMaterial(material);
        DynamicObject blank = order("org", org, "material", material, "reqtype", 0L);
        DynamicObject set = order("org", org, "material", material, "reqtype", 999L);
        DynamicObject noMaterial = order("org", org, "reqtype", 0L);
        OrderPoolUtils.fillDefaultReqType(Arrays.asList(blank, set, noMaterial));
        // Without a demand configuration, the blank order takes STOCK, the priority-1 type with
        // projectreq "0". The order already set to 999 keeps it, and the order without a material
        // stays 0.
        assertEquals(id(types[0]), blank.getLong("reqtype"));
        assertEquals(999L, set.getLong("reqtype"));
        assertEquals(0L, noMaterial.getLong("reqtype"));
    }

    @Test
    void projectDemandPicksProjectRequireType() {
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject[] types = requireTypesOfMaterial(material);
        // An enabled configuration with status C whose mps_orderpoolmodel row has alonedemandtype
        // C; with it, the same blank order takes PROJECT, the type with projectreq "1".
        save("bd_manustrconfig", "status", "C", "enable", "1", "entryentity", rows(
                record("entryentity", "billentity", "mps_salorder", "alonedemandtype", "A"),
                record("entryentity", "billentity", "mps_orderpoolmodel", "alonedemandtype", "C")));
        DynamicObject blank = order("org", org, "material", material, "reqtype", 0L);
        OrderPoolUtils.fillDefaultReqType(Arrays.asList(blank));
        assertEquals(id(types[1]), blank.getLong("reqtype"));
    }

    @Test
    void productPropsFilledFromMaterialWhereBlank() {
        DynamicObject line = save("bd_productline", "number", "L1");
        DynamicObject family = save("bd_productfamily", "number", "F1");
        DynamicObject ownLine = save("bd_productline", "number", "L2");
        DynamicObject material = save("bd_material", "productline", line, "productfamily", family,
                "productseries", save("bd_productseries", "number", "S1"), "productmodel", save("bd_productmodel", "number", "PM1"));
        // byObject sets material as a record and already has a product line of its own; byId gives
        // the material only by its key.
        DynamicObject byObject = order("material", material, "productline", ownLine);
        DynamicObject byId = order("material", id(material));
        OrderPoolUtils.fillMaterialProductProps(Arrays.asList(byObject, byId));
        // The preset line is kept as the very same object, while the blank family is filled.
        assertSame(ownLine, byObject.getDynamicObject("productline"));
        assertEquals(id(family), byObject.getLong("productfamily"));
        assertEquals(id(line), byId.getLong("productline"));
        // Filling from a key still yields a full record, since productmodel.number can be read
        // through it.
        assertEquals("PM1", byId.getString("productmodel.number"));
    }
}
