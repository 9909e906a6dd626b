/*
 * Reads the enabled scene custom configuration (mps_scenecustomcfg) for an application and a user.
 * It returns its navigation entries, the tab entries under one navigation, or the data cards
 * belonging to a business form. Every public loader rejects a blank application code or user ID 0
 * without querying. It then calls loadCfg with its own select list and drills into the entry
 * collections of the single configuration chosen. A navigation icon code is turned into a font
 * class through a fixed static table.
 */
package kd.mmc.mps.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 场景:制造协同编排模板自定义配置辅助类
 */
public class SceneCustomCfgHelper {
    static Log log = LogFactory.getLog(SceneCustomCfgHelper.class);

    /**
     * Select lists for each loader. Tab loading also includes naventry.seq so that the navigation
     * rows holding tabentry are available.
     */
    private static final String[] loadNavCfgsProps = new String[]{"naventry.seq", "navname", "navicon", "navtargetform", "navisdefault"};
    private static final String[] loadTabCfgsProps = new String[]{"naventry.seq", "tabentry.seq", "tabname", "tabtargetform", "tabisdefault"};
    private static final String[] loadDataCardCfgsProps = new String[]{"datacardentry.seq", "datacardname", "datacardbelongform", "datacardisdefault",
            "datacardtype", "datacardsrc", "datacardfilter_tag", "datacardtips", "datacardnumcolor", "datacardbgcolor", "datacardicon"};

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> navIconToFontClassMap = new HashMap<>();

    static {
        navIconToFontClassMap.put("1", "kdfont kdfont-dizhidingwei");
        navIconToFontClassMap.put("2", "kdfont kdfont-dingdan6");
        navIconToFontClassMap.put("3", "kdfont kdfont-wendang2");
        navIconToFontClassMap.put("4", "kdfont kdfont-rili");
        navIconToFontClassMap.put("5", "kdfont kdfont-cangku2");
        navIconToFontClassMap.put("6", "kdfont kdfont-peisonghuoche");
    }

    /**
     * 判断应用在启用范围的场景制造自定义配置中是否有配置
     * @param appNum 应用编码
     * @param userId 用户ID
     * @return 是否有配置
     */
    public static boolean hasConfig(String appNum, long userId) {
        // Only the id column is selected, because the result is used purely as an existence test.
        if (StringUtils.isBlank(appNum) || userId == 0L) {
            return false;
        }
        DynamicObject config = loadCfg(appNum, userId, "id", null);
        return config != null;
    }

    /**
     * 加载导航配置项
     * @param appNum 应用编码
     * @param userId 用户ID
     * @return 导航配置项
     */
    public static DynamicObjectCollection loadNavCfgs(String appNum, long userId) {
        if (StringUtils.isBlank(appNum) || userId == 0L) {
            return null;
        }
        DynamicObject config = loadCfg(appNum, userId, String.join(",", loadNavCfgsProps), null);
        if (config != null) {
            // May return an empty collection if the chosen configuration has no navigation rows.
            return config.getDynamicObjectCollection("naventry");
        }
        return null;
    }

    /**
     * 加载导航配置项图标编码对应的图标字体类名
     * @param navIcon 导航图标编码
     * @return 图标字体类名
     */
    public static String getNavIconFontClass(String navIcon) {
        // An unknown or null code gives the empty string, so callers can always append the result
        // as a class name.
        return navIconToFontClassMap.getOrDefault(navIcon, "");
    }

    /**
     * 获取导航对应的标签配置信息
     * @param appNum 应用编码
     * @param userId 用户ID
     * @param navId 导航ID
     * @return 标签配置项，若未指定导航则返回全部导航配置项（含其标签分录）
     */
    public static DynamicObjectCollection loadTabCfgs(String appNum, long userId, long navId) {
        if (StringUtils.isBlank(appNum) || userId == 0L) {
            return null;
        }
        DynamicObject config = loadCfg(appNum, userId, String.join(",", loadTabCfgsProps), null);
        if (config == null) {
            return null;
        }
        DynamicObjectCollection navConfigs = config.getDynamicObjectCollection("naventry");
        if (CollectionUtils.isEmpty(navConfigs)) {
            return null;
        }
        // When navId is positive, returns the tab rows of the matching navigation, or null if no
        // navigation has that ID. When navId is zero or negative, returns every navigation row
        // with its nested tab rows.
        if (navId > 0L) {
            DynamicObject navConfig = navConfigs.stream().filter(nav -> nav.getLong("id") == navId).findFirst().orElse(null);
            if (navConfig != null) {
                return navConfig.getDynamicObjectCollection("tabentry");
            }
            return null;
        } else {
            return navConfigs;
        }
    }

    /**
     * 加载数据卡片配置项
     * @param appNum 应用编码
     * @param userId 用户ID
     * @param bizFormId 业务表单标识
     * @return 筛选到的数据卡片配置项
     */
    public static List<DynamicObject> loadDataCardCfgs(String appNum, long userId, String bizFormId) {
        if (StringUtils.isBlank(appNum) || userId == 0L || StringUtils.isBlank(bizFormId)) {
            return null;
        }
        DynamicObject config = loadCfg(appNum, userId, String.join(",", loadDataCardCfgsProps), null);
        if (config == null) {
            return null;
        }
        DynamicObjectCollection dataCardConfigs = config.getDynamicObjectCollection("datacardentry");
        if (CollectionUtils.isEmpty(dataCardConfigs)) {
            return null;
        }
        // Keeps the cards whose owning form number equals bizFormId, and drops cards with no
        // owning form. The result can be an empty list, whereas a missing configuration gives
        // null.
        return dataCardConfigs.stream().filter(dataCard -> {
            DynamicObject belongForm = dataCard.getDynamicObject("datacardbelongform");
            if (belongForm != null) {
                return bizFormId.equals(belongForm.getString("number"));
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * 加载场景制造自定义配置项
     * @param appNum 应用编码
     * @param userId 用户ID
     * @param selectProps 查询属性
     * @param otherFilter 其他查询条件
     * @return 场景制造自定义配置项
     */
    private static DynamicObject loadCfg(String appNum, long userId, String selectProps, QFilter otherFilter) {
        // Builds the condition enable = 1 AND app number matches AND (org base-data filter for the
        // user's main org OR isdefault = 1).
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("belongapp.number", "=", appNum);
        long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_scenecustomcfg", userMainOrgId);
        orgFilter.or("isdefault", "=", "1");
        qFilter.and(orgFilter);
        qFilter.and(otherFilter);
        // Sorting by isdefault descending and then by id descending puts default configurations
        // first. Among rows of equal default flag, the highest id wins, and configs[0] is the
        // single configuration every loader uses.
        String order = "isdefault desc, id desc";
        DynamicObject[] configs = BusinessDataServiceHelper.load("mps_scenecustomcfg", selectProps,
                qFilter.toArray(), order);
        if (configs != null && configs.length > 0) {
            return configs[0];
        }
        return null;
    }
}
