// Stand-in for the platform's ORM utilities: a deep copy of a data entity.
package kd.bos.dataentity.utils;

import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {

    /** A deep copy of rows and references; with clearPk the copy and its rows lose their ids. */
    public static Object clone(IDataEntityBase obj, boolean onlyDbProps, boolean clearPk) {
        return copy((DynamicObject) obj, clearPk, new IdentityHashMap<>());
    }

    public static DynamicObject copy(DynamicObject src, boolean clearPk, Map<Object, Object> seen) {
        if (src == null) {
            return null;
        }
        Object done = seen.get(src);
        if (done != null) {
            return (DynamicObject) done;
        }
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        seen.put(src, copy);
        for (String name : src.propertyNames()) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, clearPk, seen));
                }
                copy.set(name, rows);
            } else if (v instanceof DynamicObject) {
                // a reference keeps its id
                copy.set(name, copy((DynamicObject) v, false, seen));
            } else if (!(clearPk && "id".equals(name))) {
                copy.set(name, v);
            }
        }
        return copy;
    }
}
