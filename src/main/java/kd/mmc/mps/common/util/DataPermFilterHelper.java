/*
 * Builds data-permission filters for the current user on an entity and checks a set of ids against
 * them. Both public methods share loadViewFilter, which asks PermissionService for the permission
 * and base-data control filters and ANDs them into one QFilter, or null when there are none. They
 * differ on failure: getViewFilter substitutes an id = 0 filter, while hasViewPermissionOnIds
 * answers false, and both log a warning.
 */
package kd.mmc.mps.common.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据权限过滤助手。
 * 通过 PermissionService.getPermAndBdCtrlFilter 获取当前用户在指定实体下的数据权限 + 基础资料控制过滤器。
 * 权限取数异常时 getViewFilter 返回不匹配任何记录的过滤器，hasViewPermissionOnIds 视为不具备权限，并通过 warn 级别日志记录。
 */
public final class DataPermFilterHelper {

    private static final Log log = LogFactory.getLog(DataPermFilterHelper.class);

    private DataPermFilterHelper() {
    }

    /**
     * 获取指定实体当前用户的数据权限过滤器。
     *
     * @param entityNumber 实体编码
     * @return 聚合后的 QFilter；无过滤器时返回 null，取数异常时返回不匹配任何记录的过滤器
     */
    public static QFilter getViewFilter(String entityNumber) {
        try {
            return loadViewFilter(entityNumber);
        } catch (Throwable t) {
            log.warn("DataPermFilterHelper: getViewFilter failed, entity=" + entityNumber + ", " + t.getMessage());
            // Throwable is caught, so even errors from the permission service yield this filter
            // instead of propagating.
            return new QFilter("id", "=", 0L);
        }
    }

    private static QFilter loadViewFilter(String entityNumber) {
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        List<QFilter> filters = permissionService.getPermAndBdCtrlFilter(null, entityNumber, null);
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        QFilter merged = null;
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            // Null entries are skipped; if every entry is null the result stays null, the same as
            // having no filters.
            merged = merged == null ? filter : merged.and(filter);
        }
        return merged;
    }

    /**
     * 判断当前用户对给定 ID 集合在指定实体上是否具备查看权限。
     * 内部将权限过滤与 id in 过滤合并后调用 QueryServiceHelper，若返回记录数等于去重后的 ID 数则视为全部具备权限。
     *
     * @param entityNumber 实体编码
     * @param ids          待校验 ID 集合
     * @return 是否全部具备权限
     */
    public static boolean hasViewPermissionOnIds(String entityNumber, Collection<Long> ids) {
        // No ids to check counts as permitted.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        QFilter permFilter;
        try {
            permFilter = loadViewFilter(entityNumber);
        } catch (Throwable t) {
            log.warn("DataPermFilterHelper: hasViewPermissionOnIds failed, entity=" + entityNumber + ", " + t.getMessage());
            return false;
        }
        // No permission filter means no restriction, so the ids pass without a query.
        if (permFilter == null) {
            return true;
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{idFilter, permFilter});
        // Rows are compared with the distinct id count, so ids 5, 5 and 7 need 2 rows. Ids that
        // match no record also make the check fail, and a null result counts as lacking
        // permission.
        return rows != null && rows.size() == new HashSet<>(ids).size();
    }
}
