// Stand-in for the platform's query filter: evaluated in memory against the stand-in's stored bills.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** True when a value at the field's path matches; rows of a pinned entry stand for that entry. */
    public boolean test(DynamicObject bill, Map<String, DynamicObject> pinned) {
        List<Object> found = values(bill, property, pinned);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return v != null && !same(v, value);
            case "in":
                return contains(v);
            case "not in":
                return v != null && !contains(v);
            // Only =, != or <>, in and not in are evaluated by this stub; any other compare type,
            // such as > or like, throws IllegalArgumentException here, whereas the platform's
            // QFilter accepts those compare types.
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private boolean contains(Object v) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object o : options) {
            if (same(v, o)) {
                return true;
            }
        }
        return false;
    }

    /** The values at a path: a property, a path through references, or into an entry (any row). */
    public static List<Object> values(DynamicObject root, String path, Map<String, DynamicObject> pinned) {
        List<Object> nodes = new ArrayList<>();
        nodes.add(root);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object node : nodes) {
                if (!(node instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) node;
                if (i == 0 && pinned != null && pinned.containsKey(segments[i])) {
                    next.add(pinned.get(segments[i]));
                    continue;
                }
                Object v = "id".equals(segments[i]) ? obj.getPkValue() : obj.get(segments[i]);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            nodes = next;
        }
        return nodes;
    }

    /** Values compare by value: ids of any number type or numeric text are equal, references by their id. */
    public static boolean same(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
