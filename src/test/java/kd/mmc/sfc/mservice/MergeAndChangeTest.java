/*
 * Exercises the merge and change services over stored sfc_manftech plans. order builds an order
 * whose one C entry has quantity 20, and plan stores a plan on that entry with one process row
 * "10" and a chosen number of operations. Merge tests pass request maps to
 * MergeOrderGenTechnicsServiceImpl.genManuftech and check the merged order's plan, its data locks
 * and its bill tracker rows, read directly through the sys route. Change tests edit a reloaded
 * plan, pass it to XManuftechChangeServiceImpl.manuftechChange and read back the sfc_xmanftech
 * bill found by changeBillOf.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class MergeAndChangeTest {
    private static final DBRoute SYS = DBRoute.of("sys");

    private static DynamicObject order(String billno) {
        // A fresh id is appended so each call gets a distinct bill number.
        DynamicObject o = Bills.order("pom_mftorder", billno + ID.genLongId(), true);
        Bills.entry(o, "C", "20").set("unit", Bills.ref("bd_measureunits", 71L));
        return Bills.save(o);
    }

    /** A stored plan of the order: one process row "10" and oprs operations, the first with two activities. */
    private static DynamicObject plan(DynamicObject order, int oprs) {
        DynamicObject p = ORM.create().newDynamicObject("sfc_manftech");
        p.set("billno", "MT-" + order.getString("billno"));
        p.set("manufactureorderid", order.getPkValue());
        p.set("mftentryseq", order.getDynamicObjectCollection("treeentryentity").get(0));
        // Base unit 71 matches the unit set on the order entry.
        p.set("baseunit", Bills.ref("bd_measureunits", 71L));
        p.set("qty", new BigDecimal("20"));
        p.set("baseqty", new BigDecimal("20"));
        DynamicObject pro = p.getDynamicObjectCollection("proentryentity").addNew();
        pro.set("processseq", "10");
        pro.set("baseprocessseqqty", new BigDecimal("20"));
        for (int i = 0; i < oprs; i++) {
            DynamicObject opr = p.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprparent", "10");
            opr.set("upperratio", BigDecimal.ZERO);
            opr.set("floorratio", BigDecimal.ZERO);
            opr.set("oprqty", new BigDecimal("20"));
            // Only the first operation gets two activities, act0 and act1; later ones get act0
            // alone.
            for (int a = 0; a < (i == 0 ? 2 : 1); a++) {
                opr.getDynamicObjectCollection("actsubentryentity").addNew().set("actname", "act" + a);
            }
        }
        return Bills.save(p);
    }

    private static Map<String, Object> request(DynamicObject merged, DynamicObject... sources) {
        Map<Long, String> ids = new LinkedHashMap<>();
        for (DynamicObject s : sources) {
            // The LinkedHashMap keeps the source orders in argument order.
            ids.put((Long) s.getPkValue(), s.getString("billno"));
        }
        // mergedOrderid and targetEntryid travel as strings, while srcOrderIds and idNoMapping map
        // each source order id to its bill number; idNoMapping is a separate copy so a test can
        // replace it alone.
        return Map.of("mergedOrderid", merged.getPkValue().toString(),
                "targetEntryid", merged.getDynamicObjectCollection("treeentryentity").get(0).getPkValue().toString(),
                "srcOrderIds", ids, "idNoMapping", new HashMap<Object, String>(ids));
    }

    private static long count(String sql, Object... args) {
        // Yields -1 when the query returns no row, a value no assertion expects.
        return DB.query(SYS, sql, args, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    private static long trackers(DynamicObject merged) {
        // Counts tracker rows from the merged order to any sfc_manftech bill, matched by source
        // table, source bill and target table.
        return count("select count(1) from t_botp_billtracker where fstableid = ? and fsbillid = ? and fttableid = ?",
                TableDefine.of("pom_mftorder", null).getTableId(), merged.getPkValue(),
                TableDefine.of("sfc_manftech", null).getTableId());
    }

    @Test
    void mergeReleasesLocksAndPushesOnePlanLinkedToTheMergedOrder() {
        DynamicObject merged = order("MO-MG-");
        // The merged entry quantity 35 differs from the 20 of every source plan, so the asserted
        // 35 shows the merged plan takes its quantity from the merged order.
        merged.getDynamicObjectCollection("treeentryentity").get(0).set("qty", new BigDecimal("35"));
        Bills.save(merged);
        DynamicObject a = order("MO-MA-");
        DynamicObject b = order("MO-MB-");
        plan(a, 1);
        plan(b, 2);
        String id = merged.getPkValue().toString();
        // Two locks belong to pom_mftorder and one to another entity on the same object id; the
        // remaining count of 1 shows that only the pom_mftorder locks are released.
        for (String[] lock : new String[][]{{"pom_mftorder", "submit"}, {"pom_mftorder", "audit"}, {"pom_other", "save"}}) {
            DB.execute(SYS, "insert into t_mutex_datalock values (?, ?, ?)", new Object[]{id, lock[0], lock[1]});
        }

        new MergeOrderGenTechnicsServiceImpl().genManuftech(List.of(request(merged, a, b)));

        assertEquals(1, count("select count(1) from t_mutex_datalock where fobjectid = ?", id));
        DynamicObject[] plans = Bills.plansOf("sfc_manftech", id);
        assertEquals(1, plans.length);
        // The merged plan gets one process row per source plan, 2, and their operations together,
        // 1 + 2 = 3, bound to the merged order's entry and recorded by one tracker row.
        assertEquals(2, plans[0].getDynamicObjectCollection("proentryentity").size());
        assertEquals(3, plans[0].getDynamicObjectCollection("oprentryentity").size());
        assertEquals(merged.getDynamicObjectCollection("treeentryentity").get(0).getPkValue(),
                plans[0].getDynamicObject("mftentryseq").getPkValue());
        assertEquals(0, new BigDecimal("35").compareTo(plans[0].getBigDecimal("qty")));
        assertEquals(1, trackers(merged));
    }

    @Test
    void mergeSkipsEmptyRequestsAndDropsOperationsWhenAPlanHasNone() {
        // Null and empty request lists return without error.
        new MergeOrderGenTechnicsServiceImpl().genManuftech(null);
        new MergeOrderGenTechnicsServiceImpl().genManuftech(List.of());

        DynamicObject merged = order("MO-MG-");
        DynamicObject a = order("MO-MA-");
        DynamicObject b = order("MO-MB-");
        plan(a, 2);
        // Source b has no operations, and the merged plan then holds none at all rather than the 2
        // of a, while both process rows are kept.
        plan(b, 0);
        // A request whose source orders have no plans, and no numbers to check them by, is skipped.
        DynamicObject noPlan = order("MO-NP-");
        Map<String, Object> planless = new HashMap<>(request(order("MO-MG-"), noPlan));
        // With an empty idNoMapping there is no bill number to report, so this request is skipped
        // instead of failing.
        planless.put("idNoMapping", new HashMap<Object, String>());
        new MergeOrderGenTechnicsServiceImpl().genManuftech(List.of(planless, request(merged, a, b)));

        DynamicObject[] plans = Bills.plansOf("sfc_manftech", merged.getPkValue());
        assertEquals(1, plans.length);
        assertEquals(2, plans[0].getDynamicObjectCollection("proentryentity").size());
        assertEquals(0, plans[0].getDynamicObjectCollection("oprentryentity").size());
    }

    @Test
    void aFailedRequestRollsBackAllPlansAndDeletesTheTrackerRows() {
        DynamicObject merged = order("MO-MG-");
        DynamicObject a = order("MO-MA-");
        DynamicObject noPlan = order("MO-NP-");
        plan(a, 1);

        KDBizException e = assertThrows(KDBizException.class, () -> new MergeOrderGenTechnicsServiceImpl()
                .genManuftech(List.of(request(merged, a), request(merged, a, noPlan))));

        assertTrue(e.getMessage().contains(noPlan.getString("billno")), e.getMessage());
        // Nothing from the first request remains, neither its plan nor its tracker rows, while the
        // source plan of a is untouched.
        assertEquals(0, Bills.plansOf("sfc_manftech", merged.getPkValue()).length);
        assertEquals(0, trackers(merged));
        assertEquals(1, Bills.plansOf("sfc_manftech", a.getPkValue()).length);
    }

    private static DynamicObject changeBillOf(DynamicObject plan) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("sfc_xmanftech", "id",
                new QFilter[]{new QFilter("proentryentity.promanftechid", "=", plan.getPkValue())});
        assertEquals(1, bills.length);
        return bills[0];
    }

    @Test
    void changeGivesASubmittedChangeBillWithChangedAddedAndRemovedRows() {
        DynamicObject plan = plan(order("MO-XC-"), 2);
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "sfc_manftech");
        // The process row and the first operation change quantity to 25, the second operation is
        // removed and a new one with activity "new" is added.
        edited.getDynamicObjectCollection("proentryentity").get(0).set("baseprocessseqqty", new BigDecimal("25"));
        DynamicObjectCollection oprs = edited.getDynamicObjectCollection("oprentryentity");
        oprs.get(0).set("oprqty", new BigDecimal("25"));
        Object removedId = oprs.remove(1).getPkValue();
        DynamicObject added = oprs.addNew();
        added.set("oprparent", "10");
        added.getDynamicObjectCollection("actsubentryentity").addNew().set("actname", "new");

        new XManuftechChangeServiceImpl().manuftechChange(List.of(edited), "R-XC");

        DynamicObject x = changeBillOf(plan);
        assertEquals("R-XC", x.getString("reason"));
        assertTrue(x.getString("billno").startsWith("XMT"), x.getString("billno"));
        // The change bill carries the given reason, an XMT bill number and status C.
        assertEquals("C", x.getString("billstatus"));
        assertEquals(0, new BigDecimal("25").compareTo(
                x.getDynamicObjectCollection("proentryentity").get(0).getBigDecimal("baseprocessseqqty")));
        DynamicObjectCollection xOprs = x.getDynamicObjectCollection("oprentryentity");
        assertEquals(3, xOprs.size());
        assertEquals(0, new BigDecimal("25").compareTo(xOprs.get(0).getBigDecimal("oprqty")));
        // The edited operation keeps an empty change type while its quantity becomes 25; the
        // removed operation stays in the bill with type C and its original row id.
        assertEquals("", xOprs.get(0).getString("oprchangetype"));
        assertEquals(removedId, xOprs.get(1).getDynamicObject("oprentryid").getPkValue());
        assertEquals("C", xOprs.get(1).getString("oprchangetype"));
        DynamicObject xNew = xOprs.get(2);
        assertEquals("A", xNew.getString("oprchangetype"));
        // The added row is type A with seq 3, after the two stored operations, standard quantity
        // 25, production quantity 20, and a link back to the plan.
        assertEquals(3, xNew.getInt("seq"));
        assertEquals(0, new BigDecimal("25").compareTo(xNew.getBigDecimal("oprstandardqty")));
        assertEquals(0, new BigDecimal("20").compareTo(xNew.getBigDecimal("oprproductionqty")));
        assertEquals(plan.getPkValue(), xNew.getDynamicObject("oprmanftechid").getPkValue());
        assertEquals("new", xNew.getDynamicObjectCollection("actsubentryentity").get(0).getString("actname"));
    }

    @Test
    void changeAddsProcessRowsRebuildsActivitiesAndFailsOnAnUnstoredPlan() {
        DynamicObject plan = plan(order("MO-XR-"), 1);
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "sfc_manftech");
        // A new process row "20" is added, and the first operation loses act0 while act1 is
        // renamed.
        edited.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "20");
        DynamicObjectCollection acts = edited.getDynamicObjectCollection("oprentryentity").get(0)
                .getDynamicObjectCollection("actsubentryentity");
        acts.remove(0);
        acts.get(0).set("actname", "changed");

        new XManuftechChangeServiceImpl().manuftechChange(List.of(edited), "R-XR");

        DynamicObject x = changeBillOf(plan);
        DynamicObject xPro = x.getDynamicObjectCollection("proentryentity").get(1);
        assertEquals("A", xPro.getString("prochangetype"));
        // The added process row is type A with seq 2, after the stored row "10".
        assertEquals(2, xPro.getInt("seq"));
        assertEquals("20", xPro.getString("processseq"));
        DynamicObjectCollection xActs = x.getDynamicObjectCollection("oprentryentity").get(0)
                .getDynamicObjectCollection("actsubentryentity");
        // Activities are rebuilt from the edited operation, so only the renamed one remains.
        assertEquals(1, xActs.size());
        assertEquals("changed", xActs.get(0).getString("actname"));

        DynamicObject ghost = ORM.create().newDynamicObject("sfc_manftech");
        // The ghost plan has an id but was never stored; the change fails with that id in the
        // message.
        ghost.set("id", ID.genLongId());
        KDBizException e = assertThrows(KDBizException.class,
                () -> new XManuftechChangeServiceImpl().manuftechChange(List.of(ghost), "R"));
        assertTrue(e.getMessage().contains(ghost.getPkValue().toString()), e.getMessage());
    }
}
