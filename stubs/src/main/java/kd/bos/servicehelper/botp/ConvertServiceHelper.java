// Stand-in for the platform's conversion (BOTP) engine: a generic engine that reads the project's
// conversion rules from the data file /botp/convert-rules.json (see README for its form).
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Loads the rule list once from the classpath and caches it in a static field for the life of the
 * class, so edits to the file after the first push are not seen; a missing file gives an empty
 * list, and every push then reports no matching rule. The platform instead takes its conversion
 * rules from the rules configured in its metadata.
 */
public class ConvertServiceHelper {
    private static final String RULES_FILE = "/botp/convert-rules.json";
    private static JSONArray rules;

    /** A selected source: its bill and, when an entry row was selected, that row. */
    private static final class Source {
        final DynamicObject bill;
        final DynamicObject row;
        final String entryKey;

        Source(DynamicObject bill, DynamicObject row, String entryKey) {
            this.bill = bill;
            this.row = row;
            this.entryKey = entryKey;
        }
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = findRule(args);
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<ListSelectedRow> rows = byBill.computeIfAbsent(DataStore.key(row.getPrimaryKeyValue()), k -> new ArrayList<>());
            // a row selected more than once is converted once, as the platform reads the selection as a set
            if (rows.stream().noneMatch(r -> Objects.equals(r.getEntryEntityKey(), row.getEntryEntityKey())
                    && QFilter.same(r.getEntryPrimaryKeyValue(), row.getEntryPrimaryKeyValue()))) {
                rows.add(row);
            }
        }
        if (rule == null) {
            byBill.keySet().forEach(id -> result.getBillReports().add(new SourceBillReport(id, "无匹配规则")));
            result.setMessage("无匹配规则");
            return result;
        }
        List<List<Source>> groups = new ArrayList<>();
        for (Map.Entry<Object, List<ListSelectedRow>> e : byBill.entrySet()) {
            DynamicObject bill = e.getKey() == null ? null : DataStore.get(rule.getString("source"), e.getKey());
            if (bill == null) {
                result.getBillReports().add(new SourceBillReport(e.getKey(), String.format("源单（%s）不存在。", e.getKey())));
                continue;
            }
            List<Source> sources = new ArrayList<>();
            String fail = null;
            for (ListSelectedRow selected : e.getValue()) {
                if (selected.getEntryEntityKey() == null || selected.getEntryPrimaryKeyValue() == null) {
                    sources.add(new Source(bill, null, null));
                    continue;
                }
                DynamicObject row = findRow(bill.getDynamicObjectCollection(selected.getEntryEntityKey()), selected.getEntryPrimaryKeyValue());
                if (row == null) {
                    fail = String.format("源单（%s）的分录（%s）不存在。", e.getKey(), selected.getEntryPrimaryKeyValue());
                    break;
                }
                sources.add(new Source(bill, row, selected.getEntryEntityKey()));
            }
            result.getBillReports().add(new SourceBillReport(e.getKey(), fail));
            if (fail == null) {
                groups.add(sources);
            }
        }
        String split = rule.getString("split");
        List<List<Source>> targetsOf = new ArrayList<>();
        if ("row".equals(split)) {
            groups.forEach(g -> g.forEach(s -> targetsOf.add(List.of(s))));
        } else if ("all".equals(split)) {
            List<Source> all = new ArrayList<>();
            groups.forEach(all::addAll);
            if (!all.isEmpty()) {
                targetsOf.add(all);
            }
        } else {
            targetsOf.addAll(groups);
        }
        for (List<Source> sources : targetsOf) {
            result.getTargets().add(build(rule, sources, args.getCustomParams()));
        }
        if (args.isAutoSave() && !result.getTargets().isEmpty()) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", rule.getString("target"),
                    result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
            if (!saved.isSuccess()) {
                result.setMessage(saved.getMessage());
            }
        }
        return result;
    }

    private static DynamicObject build(JSONObject rule, List<Source> sources, Map<String, String> params) {
        Source first = sources.get(0);
        DynamicObject target = new DynamicObject(new MainEntityType(rule.getString("target")));
        if (rule.getBooleanValue("copy")) {
            copyValues(first.bill, target);
            target.set("billno", "");
        }
        setFields(rule.getJSONObject("fields"), target, first.bill, first.row, first.row, params);
        JSONArray entries = rule.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String from = entry.getString("from");
            List<Source> rows = new ArrayList<>();
            if ("rows".equals(from)) {
                sources.stream().filter(s -> s.row != null).forEach(rows::add);
            } else {
                String key = from.substring(from.indexOf('.') + 1);
                List<DynamicObject> bills = new ArrayList<>();
                sources.stream().map(s -> s.bill).filter(b -> !bills.contains(b)).forEach(bills::add);
                for (DynamicObject bill : from.startsWith("bills.") ? bills : List.of(first.bill)) {
                    bill.getDynamicObjectCollection(key).forEach(r -> rows.add(new Source(bill, r, key)));
                }
            }
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(entry.getString("target"));
            for (Source src : rows) {
                DynamicObject row = fillRow(entry, targetRows, src.bill, first.row, src.row, params);
                DynamicObject link = row.getDynamicObjectCollection(entry.getString("target") + "_lk").addNew();
                link.set(entry.getString("target") + "_lk_stableid", TableDefine.of(rule.getString("source"), src.entryKey).getTableId());
                link.set(entry.getString("target") + "_lk_sbillid", src.bill.getPkValue());
                link.set(entry.getString("target") + "_lk_sid", src.row.getPkValue());
            }
        }
        giveNewIds(target);
        target.set("billno", "");
        target.set("billstatus", "A");
        DynamicObjectCollection links = target.getDynamicObjectCollection("billhead_lk");
        JSONObject linkTo = rule.getJSONObject("link");
        if (linkTo != null) {
            addLink(links, linkTo.getString("entity"), eval(linkTo.getString("bill"), first.bill, first.row, first.row, params));
        } else {
            List<Object> linked = new ArrayList<>();
            for (Source s : sources) {
                if (!linked.contains(s.bill.getPkValue())) {
                    linked.add(s.bill.getPkValue());
                    addLink(links, rule.getString("source"), s.bill.getPkValue());
                }
            }
        }
        return target;
    }

    private static DynamicObject fillRow(JSONObject entry, DynamicObjectCollection targetRows, DynamicObject bill,
                                         DynamicObject selected, DynamicObject src, Map<String, String> params) {
        DynamicObject row = targetRows.addNew();
        if (entry.getBooleanValue("copy")) {
            copyValues(src, row);
        }
        setFields(entry.getJSONObject("fields"), row, bill, selected, src, params);
        JSONArray subEntries = entry.getJSONArray("entries");
        for (int i = 0; subEntries != null && i < subEntries.size(); i++) {
            JSONObject sub = subEntries.getJSONObject(i);
            String key = sub.getString("from").substring("src.".length());
            DynamicObjectCollection subRows = row.getDynamicObjectCollection(sub.getString("target"));
            for (DynamicObject subSrc : src.getDynamicObjectCollection(key)) {
                fillRow(sub, subRows, bill, selected, subSrc, params);
            }
        }
        return row;
    }

    private static void addLink(DynamicObjectCollection links, String entity, Object billId) {
        DynamicObject link = links.addNew();
        link.set("billhead_lk_stableid", TableDefine.of(entity, null).getTableId());
        link.set("billhead_lk_sbillid", billId);
        link.set("billhead_lk_sid", billId);
    }

    private static void setFields(JSONObject fields, DynamicObject target, DynamicObject bill, DynamicObject selected,
                                  DynamicObject src, Map<String, String> params) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue() instanceof String
                    ? eval((String) field.getValue(), bill, selected, src, params) : field.getValue();
            target.set(field.getKey(), value instanceof DynamicObject
                    ? OrmUtils.copy((DynamicObject) value, false, new IdentityHashMap<>()) : value);
        }
    }

    /**
     * A value of the rule: 'text' is a literal, param.x a custom parameter, bill / row / src (the
     * source bill, the selected row, the current source entry row) with an optional path, and
     * find:entity.entry.field=value / findbill:... the stored entry row (or its bill's id) whose field
     * has that value; find:...=value/path gives that row's value at the path.
     */
    private static Object eval(String expr, DynamicObject bill, DynamicObject selected, DynamicObject src, Map<String, String> params) {
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1);
        }
        if (expr.startsWith("param.")) {
            return params.get(expr.substring("param.".length()));
        }
        if (expr.startsWith("find:") || expr.startsWith("findbill:")) {
            String[] parts = expr.substring(expr.indexOf(':') + 1).split("=", 2);
            String[] path = parts[0].split("\\.");
            String[] valueAndField = parts[1].split("/", 2);
            Object value = eval(valueAndField[0], bill, selected, src, params);
            for (DynamicObject stored : DataStore.find(path[0], new QFilter[]{new QFilter(path[1] + "." + path[2], "=", value)})) {
                for (DynamicObject row : stored.getDynamicObjectCollection(path[1])) {
                    if (QFilter.same(row.get(path[2]), value) || "id".equals(path[2]) && QFilter.same(row.getPkValue(), value)) {
                        if (expr.startsWith("findbill:")) {
                            return stored.getPkValue();
                        }
                        List<Object> found = valueAndField.length == 1 ? List.of(row) : QFilter.values(row, valueAndField[1], null);
                        return found.isEmpty() ? null : found.get(0);
                    }
                }
            }
            return null;
        }
        String[] parts = expr.split("\\.", 2);
        DynamicObject root = "bill".equals(parts[0]) ? bill : "row".equals(parts[0]) ? selected : src;
        if (root == null || parts.length == 1) {
            return root;
        }
        List<Object> found = QFilter.values(root, parts[1], null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Copies every value but the id, the status and the entries (references as copies). */
    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (String name : from.propertyNames()) {
            Object v = from.get(name);
            if ("id".equals(name) || "billstatus".equals(name) || v instanceof DynamicObjectCollection) {
                continue;
            }
            to.set(name, v instanceof DynamicObject ? OrmUtils.copy((DynamicObject) v, false, new IdentityHashMap<>()) : v);
        }
    }

    private static void giveNewIds(DynamicObject obj) {
        obj.set("id", ID.genLongId());
        for (String name : obj.propertyNames()) {
            if (obj.get(name) instanceof DynamicObjectCollection) {
                obj.getDynamicObjectCollection(name).forEach(ConvertServiceHelper::giveNewIds);
            }
        }
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Object id) {
        for (DynamicObject row : rows) {
            if (QFilter.same(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    private static synchronized JSONObject findRule(PushArgs args) {
        if (rules == null) {
            try (InputStream in = ConvertServiceHelper.class.getResourceAsStream(RULES_FILE)) {
                rules = in == null ? new JSONArray() : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (args.getRuleId() != null ? args.getRuleId().equals(rule.getString("id"))
                    : rule.getString("source").equals(args.getSourceEntityNumber()) && rule.getString("target").equals(args.getTargetEntityNumber())) {
                return rule;
            }
        }
        return null;
    }
}
