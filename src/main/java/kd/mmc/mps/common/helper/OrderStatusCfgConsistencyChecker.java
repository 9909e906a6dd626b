/*
 * Checks the rows of a status configuration against rules R1 to R3 and returns the first broken
 * rule, or null. Callers build one immutable Row per entry, passing keys produced by normalize so
 * that nulls and entity references compare by value. check makes a single pass over the rows,
 * remembering the first row seen for each sequence key and for each status key. Each later row is
 * compared with that first row.
 */
package kd.mmc.mps.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务状态配置「一致性」纯规则校验器（仅做核心逻辑、无 AbstractFormPlugin/BaseShowParameter 依赖）。
 * 通过 Row 的 rowNo 定位冲突行。
 * 规则：
 *  R1. 同一业务状态序号(seq) → 必须并且只能对应一个业务状态（orderstatus）。
 *  R2. 同一业务状态序号(seq) → 创建视图/平台掌控/生产执行 三个控制单选的值必须一致
 *      （为空 / 1 / 0 任一不同即违反）。
 *  R3. 多个业务状态序号(seq) → 不能对应同一个业务状态（orderstatus）。
 */
public final class OrderStatusCfgConsistencyChecker {

    private OrderStatusCfgConsistencyChecker() {
    }

    /**
     * 违反类型。第二至四项对应 R2 的三个控制字段差异，便于定位提示指向具体列。
     */
    public enum ViolationType {
        /** R1：同一序号对应多个业务状态。 */
        SAME_SEQ_DIFF_STATUS,
        /** R2：同一序号 生产执行(fulfillviewctrl) 不一致。 */
        SAME_SEQ_DIFF_FULFILLVIEW,
        /** R2：同一序号 平台掌控(orderpromiseviewctrl) 不一致。 */
        SAME_SEQ_DIFF_PROMISEVIEW,
        /** R2：同一序号 创建视图(orderprocessviewctrl) 不一致。 */
        SAME_SEQ_DIFF_PROCESSVIEW,
        /** R3：多个序号对应同一个业务状态。 */
        DIFF_SEQ_SAME_STATUS
    }

    /**
     * 冲突结果：第一条触发规则的行（作为基准行）与冲突行，均用 rowNo 表示。
     */
    public static class Violation {
        /**
         * Identifies the rule that failed together with the row numbers of the first row and the
         * row that conflicts with it.
         */
        private final ViolationType type;
        private final int firstRowNo;
        private final int conflictRowNo;
        public Violation(ViolationType type, int firstRowNo, int conflictRowNo) {
            this.type = type;
            this.firstRowNo = firstRowNo;
            this.conflictRowNo = conflictRowNo;
        }
        public ViolationType getType() { return type; }
        public int getFirstRowNo() { return firstRowNo; }
        public int getConflictRowNo() { return conflictRowNo; }
    }

    /**
     * 单行不可变快照。
     */
    public static class Row {
        /**
         * The keys are compared with Objects.equals. A blank seqKey makes check skip the row
         * entirely, and a blank statusKey exempts it from R3.
         */
        private final int rowNo;
        private final String seqKey;
        private final String statusKey;
        private final String fulfillKey;
        private final String promiseKey;
        private final String processKey;
        public Row(int rowNo, String seqKey, String statusKey,
                   String fulfillKey, String promiseKey, String processKey) {
            this.rowNo = rowNo;
            this.seqKey = seqKey;
            this.statusKey = statusKey;
            this.fulfillKey = fulfillKey;
            this.promiseKey = promiseKey;
            this.processKey = processKey;
        }
    }

    /**
     * 将一个值规范化为可用于比较/哈希的字符串键。
     * null 归一为空串，其余值直接 toString；业务状态归一化为主键，
     * 避免同一状态被不同 DynamicObject 实例分组分离。
     */
    public static String normalize(Object value) {
        // Null becomes the empty string, so a missing value equals any other missing value.
        if (value == null) {
            return "";
        }
        // Entities are compared by primary key, so two different instances that both have pk 100
        // both normalise to "100".
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        return value.toString();
    }

    /**
     * 校验入口，纯逻辑、无 UI 依赖。
     *
     * @param rows 配置分录行（>=2 行才判定）
     * @return 第一个违反项，无违反时返回 null
     */
    public static Violation check(List<Row> rows) {
        // Fewer than two rows cannot conflict.
        if (rows == null || rows.size() < 2) {
            return null;
        }
        // seq -> 第一条 Row
        Map<String, Row> seqFirstRow = new HashMap<>(rows.size());
        // status -> 第一条 Row
        Map<String, Row> statusFirstRow = new HashMap<>(rows.size());

        for (Row current : rows) {
            // A row with a blank sequence is ignored for all three rules.
            if (current == null || current.seqKey == null || current.seqKey.isEmpty()) {
                continue;
            }
            Row sameSeq = seqFirstRow.get(current.seqKey);
            if (sameSeq == null) {
                seqFirstRow.put(current.seqKey, current);
            } else {
                // The order of these checks decides which violation is reported. For example, row
                // 1 (seq "1", status "100", fulfil "1") and row 3 (seq "1", status "100", fulfil
                // "0") yield SAME_SEQ_DIFF_FULFILLVIEW(1, 3).
                if (!Objects.equals(sameSeq.statusKey, current.statusKey)) {
                    return new Violation(ViolationType.SAME_SEQ_DIFF_STATUS, sameSeq.rowNo, current.rowNo);
                }
                if (!Objects.equals(sameSeq.fulfillKey, current.fulfillKey)) {
                    return new Violation(ViolationType.SAME_SEQ_DIFF_FULFILLVIEW, sameSeq.rowNo, current.rowNo);
                }
                if (!Objects.equals(sameSeq.promiseKey, current.promiseKey)) {
                    return new Violation(ViolationType.SAME_SEQ_DIFF_PROMISEVIEW, sameSeq.rowNo, current.rowNo);
                }
                if (!Objects.equals(sameSeq.processKey, current.processKey)) {
                    return new Violation(ViolationType.SAME_SEQ_DIFF_PROCESSVIEW, sameSeq.rowNo, current.rowNo);
                }
            }
            // R3 runs for every row with a status. For example, row 1 (seq "1", status "100")
            // followed by row 2 (seq "2", status "100") yields DIFF_SEQ_SAME_STATUS(1, 2).
            if (current.statusKey != null && !current.statusKey.isEmpty()) {
                Row sameStatus = statusFirstRow.get(current.statusKey);
                if (sameStatus == null) {
                    statusFirstRow.put(current.statusKey, current);
                } else if (!Objects.equals(sameStatus.seqKey, current.seqKey)) {
                    return new Violation(ViolationType.DIFF_SEQ_SAME_STATUS, sameStatus.rowNo, current.rowNo);
                }
            }
        }
        // Reached only when every row agrees with the first row for its sequence and its status.
        return null;
    }
}
