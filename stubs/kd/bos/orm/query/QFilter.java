/*
 * Stand-in for the host platform's QFilter (kd.bos, not served): prop, "=" or "in", value, with
 * and/or chained onto this filter and evaluated left to right against a record. A path through an
 * entry matches when any of its rows matches; a reference compares by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{Boolean.FALSE, new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record passes this filter and those chained onto it. */
    public boolean test(DynamicObject record) {
        boolean result = testOwn(record);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject record) {
        Collection<?> wanted;
        if ("in".equalsIgnoreCase(cp)) {
            wanted = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        } else if ("=".equals(cp)) {
            wanted = Arrays.asList(value);
        } else {
            throw new UnsupportedOperationException("compare type " + cp);
        }
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        for (Object candidate : found) {
            for (Object one : wanted) {
                if (Objects.equals(norm(candidate), norm(one))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(Object node, String[] path, int at, List<Object> found) {
        if (node instanceof Collection) {
            for (Object row : (Collection<?>) node) {
                collect(row, path, at, found);
            }
        } else if (at == path.length) {
            found.add(node);
        } else if (node instanceof DynamicObject) {
            collect(((DynamicObject) node).getValues().get(path[at]), path, at + 1, found);
        }
    }

    /** A value as compared: a reference by its id, a flag as "1"/"0", a number by its digits. */
    public static String norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
