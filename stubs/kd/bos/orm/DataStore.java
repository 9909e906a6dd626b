/*
 * Stand-in for the host platform's database (kd.bos, not served): an in-memory store of records
 * per entity number, behind the service helpers. Ids are handed out on save, to records and entry
 * rows that have none. Loads give copies holding the selected properties; a save writes the
 * properties the object holds and leaves the others as they were.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<String, DynamicObject>> TABLES = new HashMap<>();
    /**
     * Ids in this stub come from a counter held in this process, starting at 100001 and kept
     * across clear(), unlike the platform, which draws them from its own id generator.
     */
    private static long lastId = 100000L;

    private DataStore() {
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** Empties the store (the host's part, between runs). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized void save(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || "".equals(pk)) {
            object.set("id", newId());
        }
        Map<String, DynamicObject> table = TABLES.computeIfAbsent(object.getEntityName(), k -> new LinkedHashMap<>());
        DynamicObject stored = table.computeIfAbsent(QFilter.norm(object.getPkValue()),
                k -> new DynamicObject(object.getEntityName()));
        merge(stored, object);
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<String, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            table.remove(QFilter.norm(pk));
        }
    }

    /** Records of the entity that pass all filters, in the given order, holding the selected properties. */
    public static synchronized List<DynamicObject> load(String entity, String selectProps, QFilter[] filters,
                                                        String orderBy) {
        Set<String> names = null;
        if (selectProps != null && !selectProps.trim().isEmpty()) {
            names = new HashSet<>();
            for (String[] item : items(selectProps)) {
                names.addAll(Arrays.asList(item[0].split("\\.")));
            }
        }
        List<DynamicObject> records = matching(table(entity), filters);
        sort(records, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : records) {
            result.add(copy(record, names));
        }
        return result;
    }

    /**
     * Flat rows keyed by the selected items (or their aliases), a reference given by its id. When an
     * item reads an entry, there is one row per entry row, and the filters see that row alone.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectProps, QFilter[] filters) {
        List<String[]> items = items(selectProps);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : table(entity)) {
            String entry = null;
            for (String[] item : items) {
                String head = item[0].split("\\.")[0];
                if (record.getValues().get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            for (DynamicObject view : matching(views(record, entry), filters)) {
                DynamicObject row = new DynamicObject(entity);
                for (String[] item : items) {
                    Object value = read(view, item[0]);
                    row.set(item[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(row);
            }
        }
        return result;
    }

    private static List<DynamicObject> views(DynamicObject record, String entry) {
        List<DynamicObject> views = new ArrayList<>();
        if (entry == null) {
            views.add(record);
            return views;
        }
        List<DynamicObject> rows = new ArrayList<>((DynamicObjectCollection) record.getValues().get(entry));
        if (rows.isEmpty()) {
            rows.add(new DynamicObject(entry));
        }
        for (DynamicObject one : rows) {
            DynamicObject view = new DynamicObject(record.getEntityName());
            view.getValues().putAll(record.getValues());
            DynamicObjectCollection single = new DynamicObjectCollection();
            single.add(one);
            view.set(entry, single);
            views.add(view);
        }
        return views;
    }

    private static Object read(DynamicObject view, String path) {
        String[] parts = path.split("\\.", 2);
        Object head = view.getValues().get(parts[0]);
        if (parts.length == 1) {
            return head;
        }
        if (head instanceof DynamicObjectCollection) {
            head = ((DynamicObjectCollection) head).get(0);
        }
        return head instanceof DynamicObject ? read((DynamicObject) head, parts[1]) : null;
    }

    private static Collection<DynamicObject> table(String entity) {
        Map<String, DynamicObject> table = TABLES.get(entity);
        return table == null ? Collections.<DynamicObject>emptyList() : table.values();
    }

    private static List<DynamicObject> matching(Collection<DynamicObject> records, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject one : records) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass &= filter == null || filter.test(one);
            }
            if (pass) {
                result.add(one);
            }
        }
        return result;
    }

    /** Items of a select list as {path, key}: "entryentity.bizplan bizplan" is keyed "bizplan". */
    private static List<String[]> items(String selectProps) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectProps.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                items.add(new String[]{words[0], words[words.length - 1]});
            }
        }
        return items;
    }

    private static DynamicObject copy(DynamicObject source, Set<String> names) {
        DynamicObject copy = new DynamicObject(source.getEntityName());
        for (Map.Entry<String, Object> property : source.getValues().entrySet()) {
            String name = property.getKey();
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                boolean selected = names == null || names.contains(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = copy(row, names);
                    selected |= rowCopy.getValues().size() > 1;
                    rows.add(rowCopy);
                }
                if (selected) {
                    copy.set(name, rows);
                }
            } else if (names == null || names.contains(name) || "id".equals(name)) {
                copy.set(name, value instanceof DynamicObject ? copy((DynamicObject) value, null) : value);
            }
        }
        return copy;
    }

    private static void merge(DynamicObject target, DynamicObject source) {
        for (Map.Entry<String, Object> property : source.getValues().entrySet()) {
            Object value = property.getValue();
            if (value instanceof DynamicObjectCollection) {
                Object old = target.getValues().get(property.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getPkValue() == null) {
                        row.set("id", newId());
                    }
                    DynamicObject stored = new DynamicObject(row.getEntityName());
                    for (DynamicObject oldRow : old instanceof DynamicObjectCollection
                            ? (DynamicObjectCollection) old : new DynamicObjectCollection()) {
                        if (QFilter.norm(row.getPkValue()).equals(QFilter.norm(oldRow.getPkValue()))) {
                            stored = oldRow;
                        }
                    }
                    merge(stored, row);
                    rows.add(stored);
                }
                target.set(property.getKey(), rows);
            } else {
                target.set(property.getKey(), value instanceof DynamicObject ? copy((DynamicObject) value, null) : value);
            }
        }
    }

    private static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String clause : orderBy.split(",")) {
            String[] words = clause.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(record -> key(record.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        records.sort(order);
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable key(Object value) {
        String text = QFilter.norm(value);
        if (text == null) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
