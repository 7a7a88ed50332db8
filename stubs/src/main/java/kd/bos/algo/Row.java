// Stand-in for the platform's query result row: named values, read case-insensitively.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        BigDecimal v = DynamicObject.toBigDecimal(get(field));
        return v == null ? null : v.longValue();
    }

    /** An empty value reads as false, as the platform's boolean columns do. */
    public Boolean getBoolean(String field) {
        return DynamicObject.toBoolean(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicObject.toBigDecimal(get(field));
    }
}
