/*
 * Checks how order-status configurations decide which statuses each form may show. Each test
 * resets the store, saves statuses and configurations, then queries the helper by form id. In the
 * first test only the enabled configuration of the current org counts: the other org's
 * configuration and the disabled one both list CLOSED with every flag on, and CLOSED never appears
 * in a result.
 */
package kd.mmc.mps.common.helper;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.record;
import static kd.mmc.mps.common.TestHost.rows;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.common.TestHost;

class MpsOrderStatusCfgViewHelperTest {

    /**
     * Builds one configuration entry row: a status plus three "1" or "0" switches, for the
     * process, promise and fulfil views in that order.
     */
    private static DynamicObject row(DynamicObject status, String process, String promise, String fulfill) {
        return record("entryentity", "orderstatus", status, "orderprocessviewctrl", process,
                "orderpromiseviewctrl", promise, "fulfillviewctrl", fulfill);
    }

    @Test
    void eachFormSeesItsOwnStatuses() {
        DynamicObject org = TestHost.reset();
        DynamicObject created = save("mps_orderstatus", "number", "CREATED");
        DynamicObject promised = save("mps_orderstatus", "number", "PROMISED");
        DynamicObject closed = save("mps_orderstatus", "number", "CLOSED");
        DynamicObject otherOrg = save("bos_org", "name", "Other");
        save("mps_orderstatuscfg", "createorg", otherOrg, "desentity", "mps_orderpoolmodel", "enable", "1",
                "entryentity", rows(row(closed, "1", "1", "1")));
        save("mps_orderstatuscfg", "createorg", org, "desentity", "mps_orderpoolmodel", "enable", "0",
                "entryentity", rows(row(closed, "1", "1", "1")));
        // The only configuration that counts: CREATED is on for process and fulfil, PROMISED for
        // promise and fulfil, and CLOSED for none.
        save("mps_orderstatuscfg", "createorg", org, "desentity", "mps_orderpoolmodel", "enable", "1",
                "entryentity", rows(row(created, "1", "0", "1"), row(promised, "0", "1", "1"), row(closed, "0", "0", "0")));

        // mps_orderpoolmodel follows the process switch, so only CREATED's id comes back; this
        // method returns ids, while the next one returns status numbers.
        assertEquals(Collections.singleton(id(created)), MpsOrderStatusCfgViewHelper.getStatusNumbersByFormId("mps_orderpoolmodel"));
        assertEquals(Collections.singleton("PROMISED"), MpsOrderStatusCfgViewHelper.getVisibleStatusNumbersByFormId("mps_orderpoolpromise"));
        // The fulfil view gets both statuses whose fulfil switch is "1".
        assertEquals(new HashSet<>(Arrays.asList("CREATED", "PROMISED")),
                MpsOrderStatusCfgViewHelper.getVisibleStatusNumbersByFormId("mps_orderfulfillview"));
        // Several forms in one call: mps_sceneorderpoolmodel gets both CREATED and PROMISED, and
        // an unknown form still gets a map entry, empty rather than missing.
        Map<String, Set<Long>> byForm = MpsOrderStatusCfgViewHelper.getStatusIdsForMultipleFormIds(
                Arrays.asList("mps_sceneorderpoolmodel", "mps_orderpoolpromise", "unknown"));
        assertEquals(new HashSet<>(Arrays.asList(id(created), id(promised))), byForm.get("mps_sceneorderpoolmodel"));
        assertEquals(Collections.singleton(id(promised)), byForm.get("mps_orderpoolpromise"));
        assertTrue(byForm.get("unknown").isEmpty());
    }

    @Test
    void unknownFormGivesEmptyIdsButNullNumbers() {
        TestHost.reset();
        // With no configuration saved, the id method gives an empty set while the number method
        // gives null, for an unknown form and a known one alike.
        assertTrue(MpsOrderStatusCfgViewHelper.getStatusNumbersByFormId("unknown").isEmpty());
        assertNull(MpsOrderStatusCfgViewHelper.getVisibleStatusNumbersByFormId("unknown"));
        assertNull(MpsOrderStatusCfgViewHelper.getVisibleStatusNumbersByFormId("mps_orderpoolmodel"));
    }
}
