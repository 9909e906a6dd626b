/*
 * Stand-in for the host platform's base-data control (kd.bos, not served): the records of an org
 * are those it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
