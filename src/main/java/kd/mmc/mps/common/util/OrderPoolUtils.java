/*
 * Static helpers for the order pool run. They load a run plan and its run log, back-fill blank
 * order fields from the plan or from master data, and turn a saved filter scheme into readable
 * text. The step-tracking methods work as a set. buildNeedRunStepsMap derives the steps to run
 * from the plan's business plan, and isStepNeedSkip reads that map back from the run log's
 * needrunsteps_tag. resetRunStatusIfLastStep counts finished steps in the ExecutionEnv params
 * under a distributed lock and clears the plan's runstatus once every enabled step has reported.
 * recoverStaleRunStatus clears a runstatus left at "1" when the linked log's calculatestatus is A
 * or B. All state lives in the passed objects, the database and the environment cache; the class
 * holds only constants.
 */
package kd.mmc.mps.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.mmc.business.helper.RequireTypeHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Holds only static methods, a logger and constant field lists, so steps that call it in parallel
 * share no in-memory data through it.
 */
public class OrderPoolUtils {
    /**
     * Most helpers catch their own exceptions and report them here instead of throwing, so a
     * failure usually shows to the caller as a silent no-op.
     */
    private static final Log log = LogFactory.getLog(OrderPoolUtils.class);
    /**
     * Entity number used by fillMaterialProductProps for its batch load of product attributes.
     */
    private static final String BD_MATERIAL = "bd_material";
    /**
     * 加载运行日志
     */
    public static DynamicObject loadRunLog(String entityNumber, Long logId) {
        // Loads the record with the given id from whichever entity the caller names, so the same
        // helper serves any log entity.
        return BusinessDataServiceHelper.loadSingle(logId, entityNumber);
    }

    /**
     * 加载运行方案
     */
    public static DynamicObject loadRunPlan(String entityNumber, Long planId) {
        // Loads only the listed properties. Every field later read from the returned plan must be
        // in this list for those readers to get a value. This covers shipleadtime,
        // earlywarningdays, delaywarningdays, bussplan, createorg and runstatus.
        return BusinessDataServiceHelper.loadSingle(planId, entityNumber,
                "isdefaultscheme,status,enable," + "runlog,runstatus,publishstatus,"
                        + "ctrlstrategy,bussplan,entryentity_datasrc.isenable,entryentity_datasrc.datasourcecode,"+ "ordercheckscheme,productcheckscheme,prioritymodel,"
                        + "prioritymode,lgpriorityrange_tag,daterfield,datefieldmark,"
                        +"createorg,number,name,"+ "matsupplyscheme,invallocplan,invallocbizplan," +
                        "promisepentry.promisemode,promisepentry.schedulplandef,promisepentry.materialassplan,"+
                        "promisepentry.supbizplan,promisepentry.requiretype,lgallocscope_tag,allocapplyplan,"+
                        "shipleadtime,"
                        + "billinitstatus,"
                        +  "earlywarningdays,delaywarningdays");
    }

    /**
     * 获取运行方案设置的数据范围-数据源编码
     */
    public static Set<Long> getDataSourceIdsIds(DynamicObject runPlan) {
        DynamicObjectCollection entryentityds =
                runPlan.getDynamicObjectCollection("entryentity_datasrc");
        Set<Long> allDataSourceIds = new HashSet<>();
        // A plan without the data-source entry, or with no rows in it, gives an empty set rather
        // than null.
        if (entryentityds == null || entryentityds.isEmpty()) {
            return allDataSourceIds;
        } else {
            // 过滤isenable为true的数据源
            Set<Long> idsFromThisConfig = entryentityds.stream()
                    .filter(e -> e.getBoolean("isenable"))
                    .map(e -> e.getLong("datasourcecode.id")).collect(Collectors.toSet());
            // Only rows with isenable ticked contribute, and duplicates collapse in the set. For
            // example, rows (enabled, 101), (disabled, 102) and (enabled, 101) give {101}.
            allDataSourceIds.addAll(idsFromThisConfig);
        }
        return allDataSourceIds;
    }

    /**
     * Opens the msplan_billfieldselect picker as a modal dialog over the plugin's view. The
     * entity's field tree is passed to it as JSON in the treenodes custom parameter. The chosen
     * field comes back through the plugin's close callback, identified by callBackId.
     */
    public static void showSelectEntityFieldForm(AbstractFormPlugin plugin, String callBackId,
                                                 String entityNum, IDataEntityProperty property) {

        BillTreeBuildParameter parameter =
                new BillTreeBuildParameter(MetadataServiceHelper.getDataEntityType(entityNum));
        // The tree includes the primary key field and is limited to fields with physical storage.
        parameter.setIncludePKField(true);
        parameter.setOnlyPhysicsField(true);
        // buildBillTreeNodes stores property on the parameter as the matched property before it
        // builds the nodes.
        TreeNode srcBillNode = buildBillTreeNodes(parameter, property);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        // 打开字段选择器
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_billfieldselect");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);

    }

    /**
     * 构建实体的设计元数据项列表（类型、Id、父Id、标识、名称，基础资料字段附带引用属性）
     *
     * @param entityNumber 实体编码
     * @return 元数据项列表
     */
    public static List<Map<String, Object>> buildDesignContext(String entityNumber) {
        List<Map<String, Object>> metaItems = new ArrayList<>(10);
        // The item list comes from the runtime metadata, read by id. mainType is used only to
        // decide which items are dropped.
        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        BillTreeBuildParameter billTreeBuildParameter = new BillTreeBuildParameter(mainType);
        for (EntityItem<?> item : entityMetadata.getItems()) {
            IDataEntityProperty prop = mainType.findProperty(item.getKey());
            // Items with no matching property are kept; an item is dropped only when
            // isFormDisVisitField reports true for its property.
            if (null != prop && billTreeBuildParameter.isFormDisVisitField(prop)) {
                // 过滤前端不可能用到的字段
                continue;
            }
            Map<String, Object> entityItem = new HashMap<>();
            entityItem.put("_Type_", item.getClass().getSimpleName());
            entityItem.put("Id", item.getId());
            entityItem.put("ParentId", item.getParentId());
            entityItem.put("Key", item.getKey());
            entityItem.put("Name", item.getName().toString());
            // Errors while reading base-data details are logged and swallowed. The item is still
            // added with its common keys and whatever base-data keys were already put.
            try {
                if (item instanceof BasedataField) {
                    entityItem.put("BaseEntityId", ((BasedataField) item).getBaseEntityId());
                    List<RefProp> refProps = ((BasedataField) item).getRefProps();
                    if (CollectionUtils.isNotEmpty(refProps)) {
                        List<LinkedHashMap<String, String>> list = new ArrayList<>(refProps.size());
                        for (RefProp refProp : refProps) {
                            if (refProp == null) {
                                continue;
                            }
                            LinkedHashMap<String, String> hashMap = new LinkedHashMap<>(2);
                            hashMap.put("_Type", "RefProp");
                            hashMap.put("Name", refProp.getName());
                            list.add(hashMap);
                        }
                        // RefProps holds a fastjson JSONArray made by serializing the list, so
                        // consumers get JSON objects that each carry _Type "RefProp" and a Name.
                        // Null entries are skipped, and a null or empty ref list leaves the key
                        // absent.
                        entityItem.put("RefProps", JSONArray.parseArray(JSON.toJSONString(list)));
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
            metaItems.add(entityItem);
        }
        return metaItems;
    }

    /**
     * 订单池兜底补填发货提前期(deliverleadtime)：
     * <ol>
     * <li>空值(0) → 使用运行方案 shipleadtime 覆盖</li>
     * <li>非空值 → 保留原始值，不覆盖</li>
     * </ol>
     *
     * @param orders  订单池单据列表
     * @param runPlan 运行方案
     */
    public static void fillDeliverLeadTime(List<DynamicObject> orders, DynamicObject runPlan) {
        // Null or empty orders, or a null plan, return without changing anything.
        if (orders == null || orders.isEmpty() || runPlan == null) {
            return;
        }
        //1.读取运行方案 shipleadtime 字段
        int planLeadTime;
        try {
            // If the plan cannot supply shipleadtime, the whole fill is skipped with a warning and
            // no order is changed.
            planLeadTime = runPlan.getInt("shipleadtime");
        } catch (Exception e) {
            log.warn("运行方案 shipleadtime 字段不存在或读取失败，跳过发货提前期回填", e);
            return;
        }

        //2.运行方案也为 0，没有覆盖值，跳过
        if (planLeadTime <= 0) {
            // A plan value of zero or below never overwrites, so orders keep their 0.
            return;
        }

        //3.仅回填空值
        for (DynamicObject order : orders) {
            try {
                int current = order.getInt("deliverleadtime");
                // Only 0 counts as blank, so a negative value already on an order is kept. For
                // example, with plan 5, orders holding 0 and 3 end as 5 and 3.
                if (current == 0) {
                    order.set("deliverleadtime", planLeadTime);
                }
            } catch (Exception e) {
                // A read or write failure on one order is logged, and the loop moves on to the
                // next order.
                log.warn("订单履约单 deliverleadtime 字段不存在，跳过回填", e);
            }
        }
    }

    /**
     * 订单池兜底补填履约单预警天数(earlywarningdays / delaywarningdays)：
     * <ol>
     *   <li>空值(0) → 使用运行方案对应字段覆盖（方案值为 0 时保持 0）</li>
     *   <li>非空值 → 保留原始值，不覆盖</li>
     * </ol>
     *
     * @param orders  订单池单据列表
     * @param runPlan 运行方案
     */
    public static void fillWarningDays(List<DynamicObject> orders, DynamicObject runPlan) {
        if (orders == null || orders.isEmpty() || runPlan == null) {
            return;
        }
        // Both plan values start at 0, so a failed read disables only that field's fill while the
        // other field is still filled.
        int planEarlyWarningDays = 0;
        int planDelayWarningDays = 0;
        try {
            planEarlyWarningDays = runPlan.getInt("earlywarningdays");
        } catch (Exception e) {
            log.warn("运行方案 earlywarningdays 字段不存在或读取失败，跳过提前预警天数回填", e);
        }
        try {
            planDelayWarningDays = runPlan.getInt("delaywarningdays");
        } catch (Exception e) {
            log.warn("运行方案 delaywarningdays 字段不存在或读取失败，跳过延迟预警天数回填", e);
        }

        // The two fields are filled independently. For example, plan early=3 and delay=0 turn an
        // order with early=0 and delay=0 into early=3 and delay=0.
        for (DynamicObject order : orders) {
            if (planEarlyWarningDays > 0) {
                try {
                    int current = order.getInt("earlywarningdays");
                    // Only 0 is treated as blank; any other value on the order, including a
                    // negative one, is kept.
                    if (current == 0) {
                        order.set("earlywarningdays", planEarlyWarningDays);
                    }
                } catch (Exception e) {
                    log.warn("订单履约单 earlywarningdays 字段不存在，跳过回填", e);
                }
            }
            if (planDelayWarningDays > 0) {
                try {
                    int current = order.getInt("delaywarningdays");
                    if (current == 0) {
                        order.set("delaywarningdays", planDelayWarningDays);
                    }
                } catch (Exception e) {
                    log.warn("订单履约单 delaywarningdays 字段不存在，跳过回填", e);
                }
            }
        }
    }

    /**
     * 订单池兜底补填需求类型(reqtype)：
     * <ol>
     * <li>空值(0/null) → 按组织+物料匹配制造策略组，取优先级最高的需求类型</li>
     * <li>非空值 → 保留原始值，不覆盖</li>
     * </ol>
     *
     * @param orders  订单池单据列表
     */
    public static void fillDefaultReqType(List<DynamicObject> orders) {
        if (orders == null || orders.isEmpty()) {
            return;
        }

        // Computed once per call from bd_manustrconfig for mps_orderpoolmodel and shared by every
        // order. It is null when no config row has a recognised alonedemandtype or the query
        // fails. It is passed to queryPriorityRequireType exactly as returned.
        QFilter aloneDemandtypeFilter = buildAloneDemandtypeFilter("mps_orderpoolmodel");

        for (DynamicObject order : orders) {
            try {
                // 检查空值（先检查，不覆盖非空值）
                Long existReqType = order.getLong("reqtype");
                // Any non-zero id already on the order is kept; only null or 0 is filled.
                if (existReqType != null && existReqType != 0L) {
                    continue;
                }

                DynamicObject orgObj = order.getDynamicObject("org");
                DynamicObject materialObj = order.getDynamicObject("material");
                // Orders missing org or material, or holding a zero id for either, are left
                // unchanged.
                if (orgObj == null || materialObj == null) {
                    continue;
                }

                Long orgId = orgObj.getLong("id");
                Long materialId = materialObj.getLong("id");
                if (orgId == null || orgId == 0L || materialId == null || materialId == 0L) {
                    continue;
                }

                // 使用RequireTypeHelper按组织+物料匹配制造策略组并取优先级最高的需求类型
                Set<Long> materialIdSet = new HashSet<>(1);
                // Both helper queries run per order with a one-element material set, so N blank
                // orders cost N pairs of lookups.
                materialIdSet.add(materialId);
                Map<String, Long> manuStrGroupMap =
                        RequireTypeHelper.queryManuStrGroup(orgId, materialIdSet);
                if (manuStrGroupMap == null || manuStrGroupMap.isEmpty()) {
                    continue;
                }

                // Group ids are deduplicated into a HashSet. The iteration order of that set
                // decides which group's requirement type wins when several groups have one.
                Set<Long> manuStrGroupIdSet = new HashSet<>(manuStrGroupMap.values());
                Map<Long, DynamicObject> requireTypeMap =
                        RequireTypeHelper.queryPriorityRequireType(manuStrGroupIdSet, aloneDemandtypeFilter);
                if (requireTypeMap == null || requireTypeMap.isEmpty()) {
                    continue;
                }

                // 取第一个匹配到的需求类型
                for (Long manuStrGroupId : manuStrGroupIdSet) {
                    // Groups without an entry in requireTypeMap are passed over until one with a
                    // requirement type is found.
                    DynamicObject requireType = requireTypeMap.get(manuStrGroupId);
                    if (requireType != null) {
                        Object pkValue = requireType.getPkValue();
                        if (pkValue != null) {
                            order.set("reqtype", pkValue);
                            log.info("reqtype空值兜底: orgId={}, materialId={}, defaultReqTypeId={}",
                                    orgId, materialId, pkValue);
                        }
                        // The loop breaks at the first group that has a requirement type, even if
                        // its pk value is null, so each order gets at most one value.
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure is logged for this order only, and the remaining orders are still
                // processed.
                log.warn("订单履约单 reqtype 空值兜底失败", e);
            }
        }
    }

    /**
     * Returns a filter on the requirement type's projectreq flag, chosen from the first
     * bd_manustrconfig row with status C, enable 1 and this bill entity. alonedemandtype C gives
     * projectreq = 1, and A or B gives projectreq = 0. Rows with null or other values are skipped,
     * and null is returned when nothing matches or the query throws.
     */
    private static QFilter buildAloneDemandtypeFilter(String billType) {
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter billEntityFilter = new QFilter("entryentity.billentity", "=", billType);

        // try-with-resources closes the DataSet even on the early returns inside the loop.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                OrderPoolUtils.class.getName(),
                "bd_manustrconfig",
                "entryentity.alonedemandtype",
                new QFilter[]{statusFilter, enableFilter, billEntityFilter},
                null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String aloneDemandtype = row.getString("entryentity.alonedemandtype");
                if (aloneDemandtype == null) {
                    continue;
                }
                if ("C".equals(aloneDemandtype)) {
                    return new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "1");
                } else if ("A".equals(aloneDemandtype) || "B".equals(aloneDemandtype)) {
                    return new QFilter("entryentity.manustrategy.requiretype.projectreq", "=", "0");
                }
            }
        } catch (Exception e) {
            log.warn("查询bd_manustrconfig aloneDemandtype失败: billType={}", billType, e);
        }
        return null;
    }

    /**
     * 翻译筛选方案过滤条件
     */
    public static String translateJsonString(String filters, String number) {
        String filterStr = null;
        // A blank filter JSON or a blank entity number gives null before any parsing.
        if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
            return null;
        }
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(filters, FilterCondition.class);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
        // convertFilterCondition changes rows of filterCondition in place. The FilterBuilder below
        // therefore works on the changed condition, not on the parsed one.
        filterStr = convertFilterCondition(filterCondition, mainType);
        FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        // 过滤字符串超过2000位时截断
        if (filterStr.length() > 2000) {
            // Text longer than 2000 characters is cut to its first 1990 and given "...". For
            // example, a 2500-character description becomes 1993 characters.
            filterStr = filterStr.substring(0, 1990);
            filterStr += "...";
        }
        return filterStr;
    }

    /**
     * 重新设置过滤条件
     */
    public static String convertFilterCondition(FilterCondition filterCondition,
                                                 MainEntityType mainType) {
        // Renders each row in turn. Ordinary rows go through FilterBuilder one at a time, and rows
        // whose field ends in _mmc_formula are built from their formula text with property keys
        // replaced by display names.
        List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
        Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
        StringBuilder filterStr = new StringBuilder();
        List<SimpleFilterRow> filterRow = new ArrayList<>(16);
        // fc is a scratch condition reused for every ordinary row. filterRow is cleared after each
        // build, so every FilterBuilder sees exactly one row.
        FilterCondition fc = new FilterCondition();
        int row = 1;
        int size = simpleFilterRows.size();
        while (simpleFilterRowIterator.hasNext()) {
            SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
            String leftBracket = simpleFilterRow.getLeftBracket();
            String rightBracket = simpleFilterRow.getRightBracket();
            // Brackets are blanked so each row renders bare; the originals are wrapped around the
            // text here and put back on the row at the end of the loop.
            simpleFilterRow.setLeftBracket("");
            simpleFilterRow.setRightBracket("");
            String logicDesc = "";
            String logic = simpleFilterRow.getLogic();
            // Logic "1" renders as the localized "or"; any other value, including null, renders as
            // "and". The word is appended after this row's text unless this is the last row.
            if ("1".equals(logic)) {
                logicDesc = ResManager.loadKDString("或者", "KeyindicatorEditFormPlugin_14",
                        "mpscmm-msplan-formplugin", new Object[0]); // 或者
            } else {
                logicDesc = ResManager.loadKDString("并且", "KeyindicatorEditFormPlugin_15",
                        "mpscmm-msplan-formplugin", new Object[0]);// 并且
            }
            String fieldName = simpleFilterRow.getFieldName();
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            UserService userService = new UserService();
            // 去掉计算字段标识_mmc_formula
            if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
                // For a formula row the first value holds the formula text; a null value is
                // treated as an empty string.
                String value = filterValues.get(0).getValue() == null ? "" : (String) filterValues.get(0).getValue();
                // The suffix has no regex metacharacters, so replaceAll removes it literally,
                // leaving the real field key.
                fieldName = fieldName.replaceAll("_mmc_formula", "");
                if (value.contains("@this")) {
                    // Quoted "@this" placeholders, quotes included, become the bare field key. For
                    // example, "@this" * 2 on qty_mmc_formula gives qty * 2.
                    value = value.replaceAll("\"@this\"", fieldName);
                }
                // Runs of whitespace collapse to one space, so the split below gives one token per
                // word.
                value = value.replaceAll("\\s+", " ");
                // The text becomes the field key, the localized word for formula, then the
                // formula. For example: qty, formula word, qty * 2.
                value = fieldName.concat(" ").concat(ResManager.loadKDString("计算公式", "KeyindicatorEditFormPlugin_16",
                        "mpscmm-msplan-formplugin", new Object[0])).concat(" ").concat(value);// 计算公式
                filterStr.append(leftBracket);
                if (value.length() > 0) {
                    String[] tokens = value.split(" ");
                    for (String str : tokens) {
                        // Each token that is a property key of the entity is shown by its display
                        // name. Operators, numbers and unknown tokens are copied as they are, and
                        // every token is followed by a space.
                        DynamicProperty dynamicProperty = mainType.getProperty(str);
                        if (dynamicProperty != null && dynamicProperty.getDisplayName() != null) {
                            // 名称
                            String displayName = dynamicProperty.getDisplayName().toString();
                            filterStr.append(displayName).append(' ');
                        } else {
                            filterStr.append(str).append(' ');
                        }
                    }
                }
                // The last row (row equals size) gets only its closing bracket, with no connecting
                // word after it.
                if (size == row) {
                    filterStr.append(rightBracket).append(' ');
                } else {
                    filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
                }
                // Rewrites the formula row in place for later users of filterCondition: compare
                // type "37", the stripped field name and an empty value list.
                simpleFilterRow.setCompareType("37");
                simpleFilterRow.setFieldName(fieldName);
                simpleFilterRow.setValue(new ArrayList<>(0));
            } else {
                // The ordinary row is rendered alone through the one-row scratch condition, and
                // its trimmed filter text is wrapped in the row's original brackets.
                filterRow.add(simpleFilterRow);
                fc.setFilterRow(filterRow);
                FilterBuilder fb = new FilterBuilder(mainType, fc, false);
                fb.setUserService(userService);
                fb.buildFilter(false);
                filterRow.clear();
                if (size == row) {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
                } else {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ')
                            .append(logicDesc).append(' ');
                }
            }
            simpleFilterRow.setLeftBracket(leftBracket);
            simpleFilterRow.setRightBracket(rightBracket);
            // row starts at 1, so size == row marks the final row of the iteration.
            row++;
        }
        return filterStr.toString();
    }

    /**
     * 构建单据字段树
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, IDataEntityProperty property) {
        // 当前主实体类型
        MainEntityType mainType = parameter.getMainType();
        // Must be set before buildFldCalTreeNodes reads the parameter.
        parameter.setMatchedProperty(property);
        // 构建主实体根节点
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        // 根据业务实体根据参数获取树节点
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter);
        // All nodes are indexed by id first, so a parent is found wherever it appears in the list.
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        // The second pass links each node under its parent. A node whose parentid matches no node,
        // null included, goes under the root. For example, A with no parent and B with parent A
        // give root, then A, then B.
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                // 没找到父节点的都指定到根节点上
                node.setParentid(billNode.getId());
                billNode.addChild(node);
                continue;
            }
            // 添加到父节点下面
            parentNode.addChild(node);
        }
        return billNode;
    }

    /**
     * 从运行方案的业务方案 cellsdata_tag 中提取步骤勾选信息，构建 needRunSteps map
     * 每个步骤以实现类名为key，true=需要运行
     *
     * @param runPlan 运行方案 DynamicObject
     * @return needRunSteps map，key=实现类名，value=Boolean
     */
    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        // LinkedHashMap keeps the order in which mrp_algoregister rows come back. Every key maps
        // to TRUE, so steps absent from the business plan are simply not in the map.
        Map<String, Boolean> needRunStepsMap = new LinkedHashMap<>();
        // Any failure is logged and the entries collected so far are returned, so callers always
        // get a non-null map, possibly empty.
        try {
            // 1. 获取业务方案ID（优先从bussplan字段获取，兜底从mrp_calplanconfig查询）
            Long bizPlanId = getBizPlanId(runPlan);
            // Null or 0 means no business plan could be found, so the map stays empty.
            if (bizPlanId == null || bizPlanId.longValue() == 0) {
                return needRunStepsMap;
            }
            // 2. 加载业务方案，读取 cellsdata_tag
            DynamicObject bizPlan = QueryServiceHelper.queryOne("mrp_businessplan",
                    "cellsdata_tag", new QFilter[]{new QFilter("id", "=", bizPlanId)});
            if (bizPlan == null) {
                return needRunStepsMap;
            }
            String cellsdata = bizPlan.getString("cellsdata_tag");
            if (StringUtils.isBlank(cellsdata)) {
                return needRunStepsMap;
            }
            // 3. 解析 cellsdata JSON，提取所有 algomodel ID
            Map<?, ?> cellsDataMap = (Map<?, ?>) JSON.parse(cellsdata);
            Set<Long> algoModuleIds = new HashSet<>();
            for (Map.Entry<?, ?> entry : cellsDataMap.entrySet()) {
                Object val = entry.getValue();
                if (val instanceof Map) {
                    String algoModuleId = (String) ((Map<?, ?>) val).get("algomodel");
                    if (StringUtils.isNotBlank(algoModuleId)) {
                        try {
                            algoModuleIds.add(Long.parseLong(algoModuleId));
                        } catch (NumberFormatException e) {
                            // 忽略非数字ID
                        }
                    }
                }
            }
            if (algoModuleIds.isEmpty()) {
                return needRunStepsMap;
            }
            // 4. 查询 mrp_algoregister 获取算法模块信息
            DynamicObjectCollection algoModules = QueryServiceHelper.query("mrp_algoregister",
                    "id,algoimpletcalss,name",
                    new QFilter[]{new QFilter("id", "in", algoModuleIds)});
            for (DynamicObject algoModule : algoModules) {
                String implClassName = algoModule.getString("algoimpletcalss");
                if (StringUtils.isNotBlank(implClassName)) {
                    needRunStepsMap.put(implClassName, Boolean.TRUE);
                }
            }
        } catch (Exception e) {
            log.error("构建needRunSteps map失败", e);
        }
        return needRunStepsMap;
    }

    /**
     * 从运行方案中获取业务方案ID
     * 优先级：bussplan字段 → mrp_calplanconfig兜底查询
     */
    private static Long getBizPlanId(DynamicObject runPlan) {
        // 1. 优先从bussplan字段获取
        try {
            // bussplan may be a DynamicObject, a Long, or another value whose text is an id. A
            // zero id in any of these forms falls through to the config lookup below.
            Object bussplan = runPlan.get("bussplan");
            if (bussplan instanceof DynamicObject) {
                long id = ((DynamicObject) bussplan).getLong("id");
                if (id != 0) {
                    return id;
                }
            } else if (bussplan instanceof Long && ((Long) bussplan != 0L)) {
                return (Long) bussplan;
            } else if (bussplan != null && StringUtils.isNotBlank(bussplan.toString())
                    && !"0".equals(bussplan.toString())) {
                // A non-numeric text makes parseLong throw. The catch logs it, and the fallback
                // below still runs.
                return Long.parseLong(bussplan.toString());
            }
        } catch (Exception e) {
            log.warn("从bussplan字段获取业务方案ID失败", e);
        }

        // 2. 兜底：从mrp_calplanconfig查询
        try {
            // The fallback reads the creating org; a plan with no org, or org id 0, gives null.
            DynamicObject org = runPlan.getDynamicObject("createorg");
            Long orgId = org != null ? org.getLong("id") : 0L;
            if (orgId == 0L) {
                return null;
            }
            QFilter[] filters = new QFilter[]{new QFilter("status", "=", "C"),
                    new QFilter("enable", "=", "1"), new QFilter("createorg", "=", orgId),
                    new QFilter("entryentity.runtype", "=", "mps_orderpoolrunplan")};
            // Looks for an mrp_calplanconfig with status C, enable 1, the plan's org and an entry
            // of runtype mps_orderpoolrunplan. The entry's bizplan is read through the alias
            // bizplan.
            DynamicObject calPlan = QueryServiceHelper.queryOne("mrp_calplanconfig",
                    "entryentity.bizplan bizplan", filters);
            if (calPlan == null) {
                return null;
            }
            // A 0 result is treated by buildNeedRunStepsMap the same as null.
            return calPlan.getLong("bizplan");
        } catch (Exception e) {
            log.warn("通过mrp_calplanconfig获取业务方案ID失败", e);
        }
        return null;
    }

    /**
     * 检查运行日志中当前步骤是否应该跳过（needRunSteps标记为false）
     *
     * @param runlog        运行日志DynamicObject
     * @param stepClassName 当前步骤类名
     * @return true=应该跳过
     */
    public static boolean isStepNeedSkip(DynamicObject runlog, String stepClassName) {
        try {
            // Defaults to false, meaning run the step, when the log, the class name or the map is
            // missing, when the step is not in the map, or when parsing fails.
            if (runlog == null || StringUtils.isBlank(stepClassName)) {
                return false;
            }
            String needRunStepsJson = runlog.getString("needrunsteps_tag");
            if (StringUtils.isBlank(needRunStepsJson)) {
                return false;
            }
            Map<String, Object> needRunStepsMap = JSON.parseObject(needRunStepsJson);
            if (needRunStepsMap == null || !needRunStepsMap.containsKey(stepClassName)) {
                return false;
            }
            Object value = needRunStepsMap.get(stepClassName);
            // Skips only when the stored value is Boolean false or text equal to "false" in any
            // case. {"X":false} and {"X":"FALSE"} skip X, while {"X":true} and {"X":0} do not.
            return Boolean.FALSE.equals(value) || "false".equalsIgnoreCase(String.valueOf(value));
        } catch (Exception e) {
            log.error("检查needrunsteps_tag失败", e);
            return false;
        }
    }

    /**
     * 判断当前步骤是否为需要运行的最后一个步骤，如果是则重置运行状态
     *
     * @param env           执行环境（用于获取params跨步骤传值）
     * @param runlog        运行日志（为null时直接重置运行状态）
     * @param runPlan       运行方案（可提前传入避免重复加载）
     * @param stepFailed    当前步骤是否执行失败
     */
    public static void resetRunStatusIfLastStep(ExecutionEnv env, DynamicObject runlog, DynamicObject runPlan,
            boolean stepFailed) {
        if (runPlan == null && runlog != null) {
            // With no plan passed, the run log's plangramentity and plangram name the entity and
            // id of the plan to load.
            runPlan = loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
        }
        if (runPlan == null) {
            // With neither plan nor log there is nothing to reset, so the call does nothing.
            return;
        }
        try {
            // 步骤异常终止，直接清空运行状态
            if (stepFailed) {
                // A failed step resets the status at once and is not counted.
                doResetRunStatus(runPlan, ResManager.loadKDString("步骤异常兜底", "OrderPoolUtils_0", "mmc-mps-common"));
                return;
            }

            // runlog为空，直接清空运行状态
            if (runlog == null) {
                // A missing log resets at once, because there is no step map to count against.
                doResetRunStatus(runPlan, ResManager.loadKDString("无运行日志兜底", "OrderPoolUtils_1", "mmc-mps-common"));
                return;
            }

            String needRunStepsJson = runlog.getString("needrunsteps_tag");
            if (StringUtils.isBlank(needRunStepsJson)) {
                // needrunsteps_tag为空，直接清空运行状态
                doResetRunStatus(runPlan, ResManager.loadKDString("无步骤映射兜底", "OrderPoolUtils_2", "mmc-mps-common"));
                return;
            }

            Map<String, Object> stepsMap = JSON.parseObject(needRunStepsJson);

            // 计算实际需要运行的步骤总数（排除_开头的元信息字段）
            int totalEnabled = 0;
            // Keys starting with "_" are meta entries, not steps. Only Boolean TRUE counts, so
            // text "true" is not counted. For example, {"A":true,"B":false,"_x":true} gives 2.
            for (Map.Entry<String, Object> entry : stepsMap.entrySet()) {
                if (entry.getKey().startsWith("_")) {
                    continue;
                }
                if (Boolean.TRUE.equals(entry.getValue())) {
                    totalEnabled++;
                }
            }

            if (totalEnabled == 0) {
                doResetRunStatus(runPlan, ResManager.loadKDString("无启用步骤兜底", "OrderPoolUtils_3", "mmc-mps-common"));
                return;
            }

            // 使用分布式锁保护计数器；分布式锁不可用时降级为无锁计数
            DLock lock = null;
            boolean locked = false;
            try {
                // The lock key is per execution context, so only steps of the same run contend for
                // it; the same string is used for both create arguments.
                String lockKey = "mps_orderpool_step_counter-" + env.getCtxId();
                lock = DLock.create(lockKey, lockKey);
                // lock() blocks until acquired. Any Throwable leaves locked false, and counting
                // goes on without the lock.
                lock.lock();
                locked = true;
            } catch (Throwable t) {
                // 分布式锁不可用，降级为无锁计数，此时并行步骤可能丢计数
                log.warn("分布式锁不可用，降级为无锁计数（并行场景可能丢计数）: " + t.getMessage());
            }
            try {
                // 每次都从params缓存重新读取，保证读到最新计数
                env.loadCacheParams();
                Map<String, String> params = env.getParams();
                if (params == null) {
                    params = new HashMap<>(2);
                }
                int completed = 0;
                String completedStr = params.get("_completedSteps");
                if (completedStr != null && !completedStr.isEmpty()) {
                    // _completedSteps is stored as text. A non-numeric value makes parseInt throw,
                    // which reaches the outer catch and resets the status.
                    completed = Integer.parseInt(completedStr);
                }
                // +1
                completed++;
                params.put("_completedSteps", String.valueOf(completed));
                // 直接更新到缓存
                env.refreshCache();

                // 所有启用的步骤都完成了，才重置运行状态
                if (completed >= totalEnabled) {
                    // Reset happens when the count reaches the enabled total. With 3 enabled
                    // steps, the third step to finish sees 3 >= 3 and resets; >= also covers calls
                    // beyond the total.
                    doResetRunStatus(runPlan,
                            String.format(ResManager.loadKDString("全部步骤完成(%1$s/%2$s)", "OrderPoolUtils_4", "mmc-mps-common"),
                                    completed, totalEnabled));
                }
            } finally {
                // Unlocks only if lock() succeeded. Unlock errors are logged and not thrown, so
                // they never trigger the outer fallback reset.
                if (locked) {
                    try {
                        lock.unlock();
                    } catch (Throwable t) {
                        log.warn("释放分布式锁失败", t);
                    }
                }
            }
        } catch (Exception e) {
            log.error("判断步骤完成并重置运行状态失败，兜底重置", e);
            // 异常兜底：直接清空运行状态，防止运行状态卡死
            doResetRunStatus(runPlan, ResManager.loadKDString("异常兜底", "OrderPoolUtils_5", "mmc-mps-common"));
        }
    }

    /**
     * 执行运行状态重置并持久化到DB
     *
     * @param runPlan 运行方案
     * @param reason  重置原因（用于日志）
     */
    private static void doResetRunStatus(DynamicObject runPlan, String reason) {
        // runstatus="1" 表示正在计算中，置空表示重置
        runPlan.set("runstatus", "");
        // Saves the passed plan object at once, so other pending changes on that same object are
        // saved along with runstatus.
        SaveServiceHelper.update(new DynamicObject[]{runPlan});
        log.info("运行方案运行状态已重置, reason=" + reason);
    }

    /**
     * 僵死自愈：检查运行方案 runstatus="1" 是否僵死
     * <p>当运行日志 calculatestatus 为 "A" 或 "B"，
     * 但 runstatus 仍停留在 "1" 时，将其重置回 ""
     *
     * @param runPlan 运行方案
     * @return true=已自愈重置，false=正常
     */
    public static boolean recoverStaleRunStatus(DynamicObject runPlan) {
        if (runPlan == null) {
            return false;
        }
        // runstatus="1" 表示标记为"正在计算中"
        if (!"1".equals(runPlan.getString("runstatus"))) {
            return false;
        }
        // 获取关联的运行日志
        long runlogId = runPlan.getLong("runlog");
        // runlog is read as a long id, and 0 means no log is linked, so there is nothing to
        // compare against.
        if (runlogId == 0L) {
            return false;
        }
        try {
            // Only calculatestatus is loaded from mps_orderpool_runlog, since that is the only
            // field the check needs.
            DynamicObject runlog = BusinessDataServiceHelper.loadSingle(runlogId, "mps_orderpool_runlog",
                    "calculatestatus");
            if (runlog == null) {
                return false;
            }
            String calcStatus = runlog.getString("calculatestatus");
            // calculatestatus 为 A 或 B 时，runstatus 应该被重置
            if ("A".equals(calcStatus) || "B".equals(calcStatus)) {
                runPlan.set("runstatus", "");
                SaveServiceHelper.update(new DynamicObject[]{runPlan});
                log.info("运行方案运行状态僵死已自愈复位, runPlanId=" + runPlan.getLong("id") + ", runlogId=" + runlogId
                        + ", calcStatus=" + calcStatus);
                return true;
            }
        } catch (Exception e) {
            log.warn("运行状态僵死自愈检查失败", e);
        }
        return false;
    }

    /**
     * Field keys read from bd_material and written to the bill under the same key, so each must
     * exist on both.
     */
    private static final String[] PRODUCT_PROP_FIELDS =
            {"productline", "productfamily", "productseries", "productmodel"};

    /**
     * 将物料基础资料上的商品属性（productline/productfamily/productseries/productmodel）回填到单据上。
     * <ul>
     *     <li>仅回填单据上为空的字段，避免覆盖单据上已录入的值。</li>
     * </ul>
     *
     * @param bills 单据 DynamicObject 集合（含 material 字段）
     */
    public static void fillMaterialProductProps(Collection<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        //1.收集物料Id（去重）
        Set<Long> materialIds = new HashSet<>(Math.max(16, bills.size() * 2));
        // The first pass collects distinct material ids only from bills with at least one blank
        // product field, so fully filled bills cause no query.
        for (DynamicObject bill : bills) {
            if (bill == null || !needFillProductProps(bill)) {
                continue;
            }
            Long materialId = getMaterialId(bill);
            if (materialId != null && materialId != 0L) {
                materialIds.add(materialId);
            }
        }
        if (materialIds.isEmpty()) {
            return;
        }
        //2.批量加载物料基础资料的商品属性字段
        DynamicObject[] materials = BusinessDataServiceHelper.load(BD_MATERIAL,
                "id,productline,productfamily,productseries,productmodel",
                new QFilter[]{new QFilter("id", "in", materialIds)});
        // One batched load covers all ids. Materials not found simply have no map entry, and their
        // bills are skipped below.
        if (materials == null || materials.length == 0) {
            return;
        }
        Map<Long, DynamicObject> materialMap = new HashMap<>(materials.length * 2);
        for (DynamicObject material : materials) {
            materialMap.put(material.getLong("id"), material);
        }
        //3.回填到单据上（只填空值，不覆盖已录入的）
        for (DynamicObject bill : bills) {
            // The second pass repeats the check, so only bills that needed filling are touched.
            if (bill == null || !needFillProductProps(bill)) {
                continue;
            }
            Long materialId = getMaterialId(bill);
            DynamicObject material = materialId == null ? null : materialMap.get(materialId);
            if (material == null) {
                continue;
            }
            for (String field : PRODUCT_PROP_FIELDS) {
                // Only blank fields take the material's value, which may itself be null. A bill
                // with productline set and productmodel blank gets only productmodel.
                if (bill.getDynamicObject(field) == null) {
                    bill.set(field, material.getDynamicObject(field));
                }
            }
        }
    }

    /**
     * 判断单据上是否存在任一商品属性字段为空。
     *
     * @param bill 单据
     * @return true=至少有一个商品属性字段为空，需要从物料回填
     */
    private static boolean needFillProductProps(DynamicObject bill) {
        // Bills without a readable material id never need filling, so fillMaterialProductProps
        // skips them in both passes.
        if (getMaterialId(bill) == null) {
            return false;
        }
        for (String field : PRODUCT_PROP_FIELDS) {
            if (bill.getDynamicObject(field) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 安全获取单据上物料的ID（兼容 DynamicObject 和直接数值两种取值方式）。
     *
     * @param bill 单据
     * @return 物料ID，未取到返回 null
     */
    private static Long getMaterialId(DynamicObject bill) {
        // A DynamicObject gives its id, and a Number gives its long value. Anything else,
        // including null or text, gives null.
        Object material = bill.get("material");
        if (material instanceof DynamicObject) {
            return ((DynamicObject) material).getLong("id");
        }
        if (material instanceof Number) {
            return ((Number) material).longValue();
        }
        return null;
    }

}
