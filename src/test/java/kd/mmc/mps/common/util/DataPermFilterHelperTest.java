/*
 * Checks the data-permission helper. setUp saves two order-pool records in the current org and one
 * in another org. The tests expect the view filter to keep the two own records and the id check to
 * pass only when every id is viewable. With no request context, the helper denies everything.
 */
package kd.mmc.mps.common.util;

import static kd.mmc.mps.common.TestHost.id;
import static kd.mmc.mps.common.TestHost.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.TestHost;

class DataPermFilterHelperTest {

    private DynamicObject own;
    private DynamicObject other;

    @BeforeEach
    void setUp() {
        DynamicObject org = TestHost.reset();
        own = save("mps_orderpoolmodel", "createorg", org);
        save("mps_orderpoolmodel", "createorg", org);
        other = save("mps_orderpoolmodel", "createorg", save("bos_org", "name", "Other"));
    }

    @Test
    void viewFilterKeepsTheUsersRecords() {
        assertEquals(2, QueryServiceHelper.query("mps_orderpoolmodel", "id",
                DataPermFilterHelper.getViewFilter("mps_orderpoolmodel").toArray()).size());
    }

    @Test
    void viewPermissionOnIds() {
        // Duplicate ids are accepted, but one id from the other org fails the whole check.
        assertTrue(DataPermFilterHelper.hasViewPermissionOnIds("mps_orderpoolmodel", Arrays.asList(id(own), id(own))));
        assertFalse(DataPermFilterHelper.hasViewPermissionOnIds("mps_orderpoolmodel", Arrays.asList(id(own), id(other))));
    }

    @Test
    void failingPermissionServiceDeniesAll() {
        // With the context cleared, the permission lookup fails; the helper then answers false and
        // gives a filter that matches no record.
        RequestContext.set(null);
        assertFalse(DataPermFilterHelper.hasViewPermissionOnIds("mps_orderpoolmodel", Arrays.asList(id(own))));
        assertEquals(0, QueryServiceHelper.query("mps_orderpoolmodel", "id",
                DataPermFilterHelper.getViewFilter("mps_orderpoolmodel").toArray()).size());
    }
}
