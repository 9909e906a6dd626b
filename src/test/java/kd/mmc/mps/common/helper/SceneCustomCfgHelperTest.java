/*
 * Checks the helper that reads scene configurations for an app and a user. It covers whether a
 * configuration exists, its navigation entries and their icon classes, the tabs under them, and
 * its data cards filtered by business form. setUp saves three enabled configurations: two defaults
 * created by another org, and one non-default created by the user's main org. The tests expect
 * every entry to come from the later-saved default.
 */
package kd.mmc.mps.common.helper;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.record;
import static kd.mmc.mps.common.TestHost.rows;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.mps.common.TestHost;

class SceneCustomCfgHelperTest {

    private long userId;

    @BeforeEach
    void setUp() {
        DynamicObject org = TestHost.reset();
        // The user's main org is the test org; the helper receives only this user id.
        userId = id(save("bos_user", "mainorg", org));
        DynamicObject app = save("bos_devportal_bizapp", "number", "mps");
        DynamicObject otherOrg = save("bos_org", "name", "Other");
        // An earlier default whose single entry, Old, never shows up in the results.
        save("mps_scenecustomcfg", "createorg", otherOrg, "belongapp", app, "enable", "1", "isdefault", "1",
                "naventry", rows(record("naventry", "navname", "Old")));
        // The later default supplies the navigation entries, tabs and data cards seen below; its
        // third card has no form and is not returned when filtering by mps_orderpoolmodel.
        save("mps_scenecustomcfg", "createorg", otherOrg, "belongapp", app, "enable", "1", "isdefault", "1",
                "naventry", rows(
                        record("naventry", "seq", 1, "navname", "Orders", "navicon", "2", "tabentry", rows(
                                record("tabentry", "tabname", "Open"), record("tabentry", "tabname", "Late"))),
                        record("naventry", "seq", 2, "navname", "Stock", "navicon", "5")),
                "datacardentry", rows(
                        record("datacardentry", "datacardname", "Late orders", "datacardbelongform",
                                save("bos_formmeta", "number", "mps_orderpoolmodel")),
                        record("datacardentry", "datacardname", "Stock", "datacardbelongform",
                                save("bos_formmeta", "number", "mps_stock")),
                        record("datacardentry", "datacardname", "No form")));
        // The org's own configuration is not a default; none of its entries is returned, not even
        // its card on mps_orderpoolmodel.
        save("mps_scenecustomcfg", "createorg", org, "belongapp", app, "enable", "1", "isdefault", "0",
                "naventry", rows(record("naventry", "navname", "Org", "tabentry", rows(record("tabentry", "tabname", "Org")))),
                "datacardentry", rows(record("datacardentry", "datacardname", "Org card", "datacardbelongform",
                        save("bos_formmeta", "number", "mps_orderpoolmodel"))));
    }

    @Test
    void hasConfig() {
        assertTrue(SceneCustomCfgHelper.hasConfig("mps", userId));
        assertFalse(SceneCustomCfgHelper.hasConfig("other", userId));
        // A blank app number finds nothing.
        assertFalse(SceneCustomCfgHelper.hasConfig(" ", userId));
    }

    @Test
    void navigationEntriesOfNewestDefaultConfigAndTheirIcons() {
        DynamicObjectCollection navs = SceneCustomCfgHelper.loadNavCfgs("mps", userId);
        assertEquals(2, navs.size());
        assertEquals("Orders", navs.get(0).getString("navname"));
        // Icon codes map to font classes: 2 and 5 have one each, while an unknown code such as 9
        // yields an empty string rather than null.
        assertEquals("kdfont kdfont-dingdan6", SceneCustomCfgHelper.getNavIconFontClass(navs.get(0).getString("navicon")));
        assertEquals("kdfont kdfont-cangku2", SceneCustomCfgHelper.getNavIconFontClass(navs.get(1).getString("navicon")));
        assertEquals("", SceneCustomCfgHelper.getNavIconFontClass("9"));
        // A user id of 0 yields null rather than an empty collection.
        assertNull(SceneCustomCfgHelper.loadNavCfgs("mps", 0L));
    }

    @Test
    void tabEntriesOfOneNavigationOrOfAll() {
        // Takes the key of the Orders entry, the one with two tabs.
        long ordersNavId = SceneCustomCfgHelper.loadNavCfgs("mps", userId).get(0).getLong("id");
        DynamicObjectCollection tabs = SceneCustomCfgHelper.loadTabCfgs("mps", userId, ordersNavId);
        assertEquals(2, tabs.size());
        assertEquals("Late", tabs.get(1).getString("tabname"));
        // A nav id of 0 returns the navigation entries themselves, each carrying its tabentry
        // collection, instead of the tabs of one entry.
        DynamicObjectCollection navs = SceneCustomCfgHelper.loadTabCfgs("mps", userId, 0L);
        assertEquals(2, navs.size());
        assertEquals(2, navs.get(0).getDynamicObjectCollection("tabentry").size());
        // With this data, nav id 1 yields null.
        assertNull(SceneCustomCfgHelper.loadTabCfgs("mps", userId, 1L));
    }

    @Test
    void dataCardsOfBusinessForm() {
        // Only cards on mps_orderpoolmodel come back: Late orders from the default, not Org card
        // from the org's own configuration.
        List<DynamicObject> cards = SceneCustomCfgHelper.loadDataCardCfgs("mps", userId, "mps_orderpoolmodel");
        assertEquals(1, cards.size());
        assertEquals("Late orders", cards.get(0).getString("datacardname"));
    }
}
