/*
 * Checks the rules that the entry rows of a status configuration must keep. Rows sharing a
 * sequence number must agree on status and on each of the three view flags, and one status may not
 * appear under two sequence numbers. check returns null when the rows agree. Otherwise it returns
 * a violation giving the rule plus the row numbers of the earlier row and the row that clashes
 * with it.
 */
package kd.mmc.mps.common.helper;

import static kd.mmc.mps.common.TestHost.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.mmc.mps.common.helper.OrderStatusCfgConsistencyChecker.Row;
import kd.mmc.mps.common.helper.OrderStatusCfgConsistencyChecker.Violation;
import kd.mmc.mps.common.helper.OrderStatusCfgConsistencyChecker.ViolationType;

class OrderStatusCfgConsistencyCheckerTest {

    /**
     * Sequence and status pass through normalize, as the checker receives them, so a status record
     * and its bare id compare alike; the three flags are, in order, fulfil, promise and process
     * view.
     */
    private static Row row(int rowNo, Object seq, Object status, String... flags) {
        return new Row(rowNo, OrderStatusCfgConsistencyChecker.normalize(seq),
                OrderStatusCfgConsistencyChecker.normalize(status), flags[0], flags[1], flags[2]);
    }

    private static void assertViolation(ViolationType type, int first, int conflict, Row... rows) {
        Violation violation = OrderStatusCfgConsistencyChecker.check(Arrays.asList(rows));
        assertEquals(type, violation.getType());
        assertEquals(first, violation.getFirstRowNo());
        assertEquals(conflict, violation.getConflictRowNo());
    }

    @Test
    void consistentRowsPassAndStatusesCompareByPk() {
        Row first = row(1, 1, record("mps_orderstatus", "id", 100L), "1", "0", "1");
        Row same = row(2, 1, record("mps_orderstatus", "id", 100L), "1", "0", "1");
        // A null sequence is left out of both rules: this row shares status 100 with sequence 1
        // and differs in every flag, yet check still returns null.
        Row blankSeq = row(3, null, 100L, "0", "1", "0");
        Row other = row(4, 2, 200L, "0", "0", "0");
        assertNull(OrderStatusCfgConsistencyChecker.check(Arrays.asList(first, same, blankSeq, other)));
    }

    @Test
    void eachRuleReportsTheFirstAndTheConflictingRow() {
        Row first = row(1, 1, 100L, "1", "0", "1");
        assertViolation(ViolationType.SAME_SEQ_DIFF_STATUS, 1, 2, first, row(2, 1, 200L, "1", "0", "1"));
        // Row 2 has a sequence of its own, so the clash is between rows 1 and 3, which share
        // sequence 1 and differ only in the fulfil flag.
        assertViolation(ViolationType.SAME_SEQ_DIFF_FULFILLVIEW, 1, 3, first, row(2, 2, 300L, "1", "0", "1"),
                row(3, 1, 100L, "0", "0", "1"));
        // A null flag counts as different from "0".
        assertViolation(ViolationType.SAME_SEQ_DIFF_PROMISEVIEW, 1, 2, first, row(2, 1, 100L, "1", null, "1"));
        assertViolation(ViolationType.SAME_SEQ_DIFF_PROCESSVIEW, 1, 2, first, row(2, 1, 100L, "1", "0", "0"));
        assertViolation(ViolationType.DIFF_SEQ_SAME_STATUS, 1, 2, first, row(2, 2, 100L, "1", "0", "1"));
    }
}
