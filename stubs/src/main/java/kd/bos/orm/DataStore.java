// Stand-in for the platform's bill storage: entity name -> id -> a copy of the saved bill, in memory.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static Map<String, Map<Object, DynamicObject>> bills = new HashMap<>();

    private DataStore() {
    }

    /** Ids compare by value whatever their Java type. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        BigDecimal number = id instanceof String && !((String) id).matches("-?\\d+") ? null : DynamicObject.toBigDecimal(id);
        return number == null ? id : (Object) number.longValue();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return bills.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        return copy(table(entity).get(key(id)));
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            if (matches(bill, filters, null)) {
                result.add(copy(bill));
            }
        }
        return result;
    }

    /** Gives ids to the bill and its rows where missing, stores a copy and writes its tracker rows. */
    public static synchronized void put(String entity, DynamicObject bill) {
        assignIds(bill);
        table(entity).put(key(bill.getPkValue()), copy(bill));
        writeTracker(entity, bill);
    }

    public static synchronized boolean remove(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        bills.forEach((entity, rows) -> {
            Map<Object, DynamicObject> t = new LinkedHashMap<>();
            rows.forEach((id, bill) -> t.put(id, copy(bill)));
            copy.put(entity, t);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        bills = snapshot;
    }

    /**
     * One row per bill, or one per row of the entry that a selected field goes into; a filter on
     * that entry is tested against the row itself. References give their id.
     */
    public static synchronized DataSet query(String entity, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : table(entity).values()) {
            String entry = null;
            for (String field : fields) {
                String head = field.split("\\.")[0];
                if (bill.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            if (entry == null) {
                contexts.add(null);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    Map<String, DynamicObject> pinned = new HashMap<>();
                    pinned.put(entry, row);
                    contexts.add(pinned);
                }
            }
            for (Map<String, DynamicObject> pinned : contexts) {
                if (!matches(bill, filters, pinned)) {
                    continue;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    List<Object> found = QFilter.values(bill, field, pinned);
                    Object v = found.isEmpty() ? null : found.get(0);
                    values.put(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(fields, rows);
    }

    private static boolean matches(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(bill, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || DynamicObject.toBigDecimal(id) == null || DynamicObject.toBigDecimal(id).signum() == 0) {
            obj.set("id", ID.genLongId());
        }
        for (String name : new ArrayList<>(obj.propertyNames())) {
            if (obj.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    assignIds(row);
                }
            }
        }
    }

    private static void writeTracker(String entity, DynamicObject bill) {
        if (!(bill.get("billhead_lk") instanceof DynamicObjectCollection)) {
            return;
        }
        Long targetTable = TableDefine.of(entity, null).getTableId();
        Object billId = key(bill.getPkValue());
        DBRoute sys = DBRoute.of("sys");
        DB.execute(sys, new SqlBuilder().append("delete from t_botp_billtracker where fttableid = ? and ftbillid = ?",
                targetTable, billId));
        for (DynamicObject link : bill.getDynamicObjectCollection("billhead_lk")) {
            DB.execute(sys, new SqlBuilder().append("insert into t_botp_billtracker (fstableid, fsbillid, fttableid, ftbillid) values (?, ?, ?, ?)",
                    key(link.get("billhead_lk_stableid")), key(link.get("billhead_lk_sbillid")), targetTable, billId));
        }
    }

    private static DynamicObject copy(DynamicObject bill) {
        return OrmUtils.copy(bill, false, new IdentityHashMap<>());
    }
}
