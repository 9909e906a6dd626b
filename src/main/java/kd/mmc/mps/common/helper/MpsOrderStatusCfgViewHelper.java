/*
 * Looks up which order statuses each order-pool form may show. loadEnabledStatusConfig fetches the
 * single enabled status configuration for the current organisation. parseStatusIds and
 * parseStatusNumbers then walk its entry rows and keep the statuses whose per-form visibility flag
 * is set. getViewCtrlFieldByFormId maps a form ID to the name of that flag column, and every
 * public method goes through it, so a form not in its switch gets no statuses. The convenience
 * methods chain the load and the parse, and the batch method loads the configuration once for many
 * forms.
 */
package kd.mmc.mps.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 执行单视图工具类
 * <p>
 * 提供根据执行单实体获取可见业务状态的统一方法。
 * 逻辑：根据 desentity 获取生效的状态配置，再根据配置实体对应的可见字段拿到可见的状态。
 * <p>
 */
public class MpsOrderStatusCfgViewHelper {
    private MpsOrderStatusCfgViewHelper() {

    }

    /**
     * Entry columns loaded with the configuration. The parse methods read orderstatus,
     * orderstatus.number and the three flag columns, so a new flag returned by
     * getViewCtrlFieldByFormId must also be added here.
     */
    private static final String[] selectFields = new String[]{"entryentity",
            "entryentity.orderstatus",
            "entryentity.orderstatus.number",
            "entryentity.orderprocessviewctrl",
            "entryentity.orderpromiseviewctrl",
            "entryentity.fulfillviewctrl",};

    /**
     * 加载生效的业务状态配置
     *
     * @return 业务状态配置动态对象，如果未找到则返回null
     */
    public static DynamicObject loadEnabledStatusConfig() {
        // The organisation comes from the current request, so the same call can return different
        // configurations for different callers.
        long orgId = RequestContext.get().getOrgId();
        // The configuration is always the one described for mps_orderpoolmodel, whatever form the
        // caller later parses it for.
        QFilter desEntityFilter = new QFilter("desentity", "=", "mps_orderpoolmodel");
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_orderstatuscfg", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The entry columns are joined into one comma-separated select string, and the three
        // filters are combined with AND.
        return BusinessDataServiceHelper.loadSingleFromCache(
                "mps_orderstatuscfg",
                String.join(",", selectFields),
                new QFilter[]{desEntityFilter, orgFilter, enableFilter});
    }

    /**
     * 根据表单ID解析对应的可见业务状态
     *
     * @param statusCfg 业务状态配置动态对象
     * @param formId    表单实体ID
     * @return 可见的业务状态ID集合，如果配置不存在或表单ID不合法则返回空集合
     */
    public static Set<Long> parseStatusIds(DynamicObject statusCfg, String formId) {
        // Invalid input gives an empty set rather than null, so callers can iterate the result
        // without a null check.
        if (statusCfg == null || formId == null || formId.isEmpty()) {
            return new HashSet<>();
        }

        // Null here means the form has no flag column in getViewCtrlFieldByFormId.
        String viewCtrlField = getViewCtrlFieldByFormId(formId);
        if (viewCtrlField == null) {
            return new HashSet<>();
        }

        DynamicObjectCollection statusCfgCol = statusCfg.getDynamicObjectCollection("entryentity");
        if (statusCfgCol == null || statusCfgCol.isEmpty()) {
            return new HashSet<>();
        }

        // Keeps the rows whose flag is true and collects their status IDs. For example, rows
        // (status 10, flag true), (status 11, flag false) and (no status, flag true) give {10}.
        // Duplicate IDs collapse in the set.
        return statusCfgCol.stream()
                .filter(status -> status.getBoolean(viewCtrlField))
                .map(status -> status.getDynamicObject("orderstatus"))
                .filter(Objects::nonNull)
                .map(orderStatus -> orderStatus.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * 根据表单ID解析对应的业务状态编码（number）
     * <p>
     * 与 parseStatusIds 逻辑相同，但返回的是状态的 number 字段（字符串类型）
     *
     * @param statusCfg 业务状态配置动态对象
     * @param formId    表单实体ID
     * @return 可见的业务状态number集合，如果配置不存在或表单ID不合法则返回null
     */
    public static Set<String> parseStatusNumbers(DynamicObject statusCfg, String formId) {
        // Unlike parseStatusIds, a missing configuration or an unsupported form gives null here,
        // while a configuration without entries gives an empty set, so callers must tell the two
        // apart.
        if (statusCfg == null || formId == null || formId.isEmpty()) {
            return null;
        }

        String viewCtrlField = getViewCtrlFieldByFormId(formId);
        if (viewCtrlField == null) {
            return null;
        }

        DynamicObjectCollection statusCfgCol = statusCfg.getDynamicObjectCollection("entryentity");
        if (statusCfgCol == null || statusCfgCol.isEmpty()) {
            return new HashSet<>();
        }

        // Statuses with a null or empty number are dropped as well as rows without a status.
        return statusCfgCol.stream()
                .filter(status -> status.getBoolean(viewCtrlField))
                .map(status -> status.getDynamicObject("orderstatus"))
                .filter(Objects::nonNull)
                .map(orderStatus -> orderStatus.getString("number"))
                .filter(number -> number != null && !number.isEmpty())
                .collect(Collectors.toSet());
    }

    /**
     * 根据表单ID获取可见的状态编码（number）
     * <p>
     * 便捷方法：自动加载启用的状态配置，并解析为对应的 status number 集合
     *
     * @param formId 表单实体ID
     * @return 可见的业务状态number集合，表单ID不合法或配置未找到时返回null
     */
    public static Set<String> getVisibleStatusNumbersByFormId(String formId) {
        // Checking the form first avoids a configuration query when the form has no flag column.
        if (formId == null || formId.isEmpty() || getViewCtrlFieldByFormId(formId) == null) {
            return null;
        }
        DynamicObject statusCfg = loadEnabledStatusConfig();
        // When no configuration is found, statusCfg is null and parseStatusNumbers returns null.
        return parseStatusNumbers(statusCfg, formId);
    }

    /**
     * 根据表单ID获取可见的业务状态ID集合
     * <p>
     * 便捷方法：自动加载启用的状态配置，并解析为对应的status ID集合
     *
     * @param formId 表单实体ID
     * @return 可见的业务状态ID集合，如果配置不存在或表单ID不合法则返回空集合
     */
    public static Set<Long> getStatusNumbersByFormId(String formId) {
        // 1. 加载启用的业务状态配置
        DynamicObject statusCfg = loadEnabledStatusConfig();
        // Returns status IDs, not numbers. A missing configuration or an unsupported form yields
        // an empty set.
        return parseStatusIds(statusCfg, formId);
    }

    /**
     * 根据多个表单ID获取可见的业务状态ID集合（批量版本）
     * @param formIds 表单ID列表
     * @return key是表单ID，value是该表单可见的业务状态ID集合
     */
    public static Map<String, Set<Long>> getStatusIdsForMultipleFormIds(List<String> formIds) {
        // Null or empty input returns an empty map without querying.
        Map<String, Set<Long>> resultMap = new HashMap<>(formIds == null ? 0 : formIds.size());
        if (formIds == null || formIds.isEmpty()) {
            return resultMap;
        }
        // 1. 加载启用的业务状态配置
        DynamicObject statusCfg = loadEnabledStatusConfig();
        for (String formId : formIds) {
            // Unsupported or null form IDs still get an entry, mapped to an empty set. A repeated
            // form ID just overwrites its own key.
            Set<Long> ids = parseStatusIds(statusCfg, formId);
            resultMap.put(formId, ids);
        }
        return resultMap;
    }

    /**
     * 根据表单ID获取对应的可见字段名
     *
     * @param formId 表单实体ID
     * @return 可见字段名，如果表单ID不合法则返回null
     */
    private static String getViewCtrlFieldByFormId(String formId) {
        // A switch on a null String throws NullPointerException, which is why every caller rejects
        // a null formId before reaching here.
        switch (formId) {
            case "mps_orderpoolmodel":
                return "orderprocessviewctrl";
            case "mps_orderpoolpromise":
                return "orderpromiseviewctrl";
            // Both scene order pool and fulfil view share the fulfillviewctrl flag.
            case "mps_sceneorderpoolmodel":
            case "mps_orderfulfillview":
                return "fulfillviewctrl";
            default:
                return null;
        }
    }
}
