// Stand-in for the platform's entry collection: a list of rows that sets each row's parent.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private Object parent;
    private String key;

    public DynamicObjectCollection() {
    }

    void adopt(Object owner, String entryKey) {
        this.parent = owner;
        this.key = entryKey;
        forEach(row -> row.setParent(owner));
    }

    public Object getParent() {
        return parent;
    }

    /**
     * A new row of this entry. As the platform's rows carry every property of their entry type,
     * the new row gets the decimal and boolean properties its siblings have, at their defaults.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(key));
        if (!isEmpty()) {
            DynamicObject sibling = get(0);
            for (String name : sibling.propertyNames()) {
                Object v = sibling.get(name);
                if (v instanceof BigDecimal) {
                    row.set(name, BigDecimal.ZERO);
                } else if (v instanceof Boolean) {
                    row.set(name, Boolean.FALSE);
                }
            }
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(parent);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(row -> row.setParent(parent));
        return super.addAll(rows);
    }
}
