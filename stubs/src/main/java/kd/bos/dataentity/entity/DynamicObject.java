// Stand-in for the platform's data entity: named values in a map, typed getters with the platform's defaults.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * This stub always reads the key from the property named id, while the platform reads it from
     * the primary key property that the entity type declares.
     */
    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The names set on this object, in the order they were first set. */
    public Set<String> propertyNames() {
        return values.keySet();
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).adopt(this, name);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? "" : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = toBigDecimal(values.get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public long getLong(String name) {
        BigDecimal v = toBigDecimal(values.get(name));
        return v == null ? 0L : v.longValue();
    }

    public int getInt(String name) {
        BigDecimal v = toBigDecimal(values.get(name));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        return toBoolean(values.get(name));
    }

    public Date getDate(String name) {
        return (Date) values.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            DynamicObjectCollection col = new DynamicObjectCollection();
            set(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    /** Numbers, numeric text and references (by their id) as a decimal; null when empty. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
