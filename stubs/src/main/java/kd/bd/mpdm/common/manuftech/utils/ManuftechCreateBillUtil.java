// Stand-in for the master-data app's plan-building helper (kd.bd.mpdm, outside code): copies and fills plan rows, sets operation quantities, runs activity formulas.
package kd.bd.mpdm.common.manuftech.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Plan rows: proentryentity (process sequences), oprentryentity (operations) and, under each
 * operation, actsubentryentity (activities). A work-card route row (mpdm_mrocardroute
 * processentry) carries its operation values under the plan's operation field names, and its
 * activities in its own actsubentryentity rows under the plan's activity field names.
 */
public class ManuftechCreateBillUtil {

    private static final Log logger = LogFactory.getLog(ManuftechCreateBillUtil.class);

    private static final String OPR_ENTRY = "oprentryentity";
    private static final String ACT_ENTRY = "actsubentryentity";
    private static final String PRO_ENTRY = "proentryentity";
    private static final String GRO_ENTRY = "groentryentity";

    /** Copies a process-sequence row's values onto another row, but its id, seq and sub-entries. */
    public static void setProEntryEntityValue(DynamicObject from, DynamicObject to) {
        copyRowValues(from, to);
    }

    /** Copies an operation row's values onto another row, but its id, seq and activity rows. */
    public static void setOprEntryValue(DynamicObject from, DynamicObject to) {
        copyRowValues(from, to);
    }

    /** Copies an activity row's values onto another row, but its id and seq. */
    public static void setActSubEntryEntityValue(DynamicObject from, DynamicObject to) {
        copyRowValues(from, to);
    }

    /**
     * Fills a new operation row of the plan from a work-card route row: the card row's values (but
     * its id, seq and activities), then status "A" (created), not invalid, the plan's quantity in
     * the plan's base unit (unless the card row names an operation unit), the order entry's plan
     * times as planned, earliest and latest times, the order entry as oprorderentryid, and, when
     * the card row names no oprparent, the process sequence of the plan's first proentryentity
     * row.
     */
    public static void setCardOprEntryEntityValue(DynamicObject plan, DynamicObject cardRow, DynamicObject orderEntry,
                                                  DynamicObject newRow) {
        copyRowValues(cardRow, newRow);
        newRow.set("oprstatus", "A");
        newRow.set("oprinvalid", Boolean.FALSE);
        newRow.set("oprqty", plan.getBigDecimal("qty"));
        if (newRow.get("oprunit") == null) {
            newRow.set("oprunit", plan.get("baseunit"));
        }
        if (newRow.getString("oprparent").isEmpty()) {
            DynamicObjectCollection proRows = plan.getDynamicObjectCollection(PRO_ENTRY);
            if (!proRows.isEmpty()) {
                newRow.set("oprparent", proRows.get(0).getString("processseq"));
            }
        }
        Object begin = orderEntry == null ? null : orderEntry.get("planbegintime");
        Object end = orderEntry == null ? null : orderEntry.get("planendtime");
        newRow.set("oprplanbegintime", begin);
        newRow.set("oprearliestbegintime", begin);
        newRow.set("oprlatestbegintime", begin);
        newRow.set("oprplanfinishtime", end);
        newRow.set("oprearliestfinishtime", end);
        newRow.set("oprlatestfinishtime", end);
        newRow.set("oprorderentryid", orderEntry);
    }

    /**
     * Adds to the operation row one activity row per activity of the work-card route row: its
     * values (but id and seq), seq from 1, and the order entry's plan times. Each new activity's
     * actual quantity is then computed from its standard formula, with the plan that owns the
     * operation row as the variable named entity (the plan entity, e.g. sfc_mromanuftech).
     */
    public static void setActSubEntryEntityValue(DynamicObject cardRow, DynamicObject orderEntry, DynamicObject newRow,
                                                 String entity) {
        Object cardActs = cardRow.get(ACT_ENTRY);
        if (!(cardActs instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection acts = newRow.getDynamicObjectCollection(ACT_ENTRY);
        Object plan = newRow.getParent();
        for (DynamicObject cardAct : (DynamicObjectCollection) cardActs) {
            DynamicObject act = acts.addNew();
            copyRowValues(cardAct, act);
            act.set("seq", acts.size());
            act.set("actplanbegintime", orderEntry == null ? null : orderEntry.get("planbegintime"));
            act.set("actplanfinishtime", orderEntry == null ? null : orderEntry.get("planendtime"));
            if (plan instanceof DynamicObject) {
                runActFormula((DynamicObject) plan, newRow, act, entity);
            }
        }
    }

    /** Adds a groentryentity row to the plan with grocreator = userId and grocreatetime = date. */
    public static void setGroEntryEntityValue(DynamicObject plan, Date date, long userId) {
        DynamicObjectCollection rows = plan.getDynamicObjectCollection(GRO_ENTRY);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        row.set("grocreator", userId);
        row.set("grocreatetime", date);
    }

    /**
     * Sets the operation's oprqty to the order entry's qty, as a new operation row gets the plan's
     * qty. The result depends on the order entry alone, so callers may set the new
     * oprproductionqty before or after. Without an order entry the row is left as it is.
     */
    public static void recalculateEntryQty(DynamicObject oprRow, DynamicObject orderEntry) {
        if (orderEntry == null) {
            return;
        }
        oprRow.set("oprqty", orderEntry.getBigDecimal("qty"));
    }

    /**
     * Sets each activity row's actual quantity (actualqty) from its standard formula
     * (actstandardformula.formula). The formula sees the plan under the entity name, holding only
     * the current operation row with only the current activity row, so that
     * "sfc_manftech.oprentryentity[0].actsubentryentity[0]" is the row being computed. A blank
     * formula is skipped; a failing one is logged and skipped; a non-numeric result is ignored.
     */
    public static void runFormula(Set<DynamicObject> plans, String entity) {
        if (plans == null) {
            return;
        }
        for (DynamicObject plan : plans) {
            for (DynamicObject oprRow : plan.getDynamicObjectCollection(OPR_ENTRY)) {
                for (DynamicObject act : oprRow.getDynamicObjectCollection(ACT_ENTRY)) {
                    runActFormula(plan, oprRow, act, entity);
                }
            }
        }
    }

    private static void runActFormula(DynamicObject plan, DynamicObject oprRow, DynamicObject act, String entity) {
        DynamicObject standardFormula = act.getDynamicObject("actstandardformula");
        if (standardFormula == null) {
            return;
        }
        String formula = standardFormula.getString("formula");
        if (formula.trim().isEmpty()) {
            return;
        }
        Map<String, Object> vars = new HashMap<>(2);
        vars.put(entity, planView(plan, oprRow, act));
        try {
            FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
            Object result = FormulaEngine.runFormula(formula, vars);
            if (result instanceof BigDecimal) {
                act.set("actualqty", result);
            } else if (result instanceof Number) {
                act.set("actualqty", new BigDecimal(result.toString()));
            }
        } catch (RunFormulaException e) {
            logger.error(String.format("公式计算时出现异常 - 公式 %s", formula), e);
        }
    }

    /** A copy of the plan holding only a copy of the operation row, which holds only a copy of the activity. */
    private static DynamicObject planView(DynamicObject plan, DynamicObject oprRow, DynamicObject act) {
        DynamicObject planCopy = (DynamicObject) OrmUtils.clone(plan, false, false);
        DynamicObject oprCopy = (DynamicObject) OrmUtils.clone(oprRow, false, false);
        DynamicObjectCollection acts = new DynamicObjectCollection();
        acts.add((DynamicObject) OrmUtils.clone(act, false, false));
        oprCopy.set(ACT_ENTRY, acts);
        DynamicObjectCollection oprs = new DynamicObjectCollection();
        oprs.add(oprCopy);
        planCopy.set(OPR_ENTRY, oprs);
        return planCopy;
    }

    /** Copies every value but id, seq and entry collections. */
    private static void copyRowValues(DynamicObject from, DynamicObject to) {
        if (from == null || to == null) {
            return;
        }
        for (String name : new ArrayList<>(from.propertyNames())) {
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            to.set(name, value);
        }
    }
}
