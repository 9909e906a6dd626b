/*
 * Stand-in for the host platform's PermissionService (kd.bos, not served), served by
 * ServiceFactory.
 */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    List<QFilter> getPermAndBdCtrlFilter(String appId, String entityNum, String permItemId);
}
