/*
 * Stand-in for the host platform's UserServiceHelper (kd.bos, not served): a user's main org is
 * the mainorg of its bos_user record.
 */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "mainorg");
        return user == null ? 0L : user.getLong("mainorg");
    }
}
