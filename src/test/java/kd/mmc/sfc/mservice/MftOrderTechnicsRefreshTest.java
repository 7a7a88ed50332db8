/*
 * Exercises MftOrderTechnicsCreateBillServiceImpl against stored sfc_manftech and prop_manftech
 * plans. It covers the update that carries a changed order entry into its plan, the checks that
 * return blocking messages, and the audittechnis calls that audit plans by filter. Each test
 * builds orders and plans through Bills, saves them, calls one service method and reloads the
 * stored bills to compare fields. A plan is built with plan(), given operations with op(), and
 * saved only after that, so reloads see its operations.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class MftOrderTechnicsRefreshTest {
    /**
     * Fixed old times, exactly 86,400,000 ms (one day) apart. After an update, any operation,
     * activity or sequence that still holds them was left untouched.
     */
    private static final Date OLD_BEGIN = new Date(1_900_000_000_000L);
    private static final Date OLD_END = new Date(1_900_086_400_000L);
    /**
     * JUnit creates a new test instance per method by default, so each test gets its own service
     * object.
     */
    private final MftOrderTechnicsCreateBillServiceImpl service = new MftOrderTechnicsCreateBillServiceImpl();

    /** A plan in the status for the order's only entry (added and stored here), not yet stored. */
    private static DynamicObject plan(String entity, DynamicObject order, String status) {
        // Each call adds another entry to the same order and saves the order, so an order used
        // three times ends with three entries and three plans. The entry starts at 20, matching
        // the production quantity op() writes.
        DynamicObject entry = Bills.entry(order, "C", "20");
        Bills.save(order);
        return Bills.plan(entity, order, entry, status);
    }

    /** An operation numbered no (its oprqty too), production qty 20, old times, one activity. */
    private static void op(DynamicObject plan, String parent, String no, String status, boolean invalid) {
        // Operations name their sequence only through oprparent; the first test's sequence
        // assertions rely on it matching the processseq text of a proentryentity row.
        DynamicObject op = plan.getDynamicObjectCollection("oprentryentity").addNew();
        op.set("oprparent", parent);
        op.set("oprno", no);
        op.set("oprstatus", status);
        op.set("oprinvalid", invalid);
        // Setting oprqty to the operation number (10, 20, ...) makes each start value differ, so
        // the later check that all five read 25 shows every one was overwritten from the entry.
        op.set("oprqty", new BigDecimal(no));
        op.set("oprproductionqty", new BigDecimal("20"));
        op.set("oprplanbegintime", OLD_BEGIN);
        op.set("oprplanfinishtime", OLD_END);
        // Exactly one activity per operation, so tests read index 0 of actsubentryentity.
        DynamicObject act = op.getDynamicObjectCollection("actsubentryentity").addNew();
        act.set("actplanbegintime", OLD_BEGIN);
        act.set("actplanfinishtime", OLD_END);
    }

    private static DynamicObject stored(String entity, DynamicObject plan) {
        // Reloads by primary key; a null result means the plan was deleted.
        return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), entity);
    }

    @Test
    void updateRefreshesThePlanOfTheEntryAndClearsPlansOfRemovedEntries() {
        DynamicObject order = Bills.order("pom_mftorder", "MO-RF-1", true);
        DynamicObject plan = plan("sfc_manftech", order, "A");
        DynamicObject entry = plan.getDynamicObject("mftentryseq");
        plan.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "P1");
        plan.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "P2");
        // Statuses A, E, F, G and an invalidated B give five operations whose refreshed times
        // differ by status, checked against the begins and ends arrays below.
        op(plan, "P1", "10", "A", false);
        op(plan, "P1", "20", "E", false);
        op(plan, "P2", "30", "F", false);
        op(plan, "P2", "40", "G", false);
        op(plan, "P2", "50", "B", true);
        Bills.save(plan);
        // Three extra plans: two on entries removed from the order below (one unaudited A, one
        // audited C) and one on a different order, to show what the update deletes and what it
        // leaves alone.
        DynamicObject removed = Bills.save(plan("sfc_manftech", order, "A"));
        DynamicObject removedAudited = Bills.save(plan("sfc_manftech", order, "C"));
        DynamicObject otherOrders = Bills.save(plan("sfc_manftech", Bills.order("pom_mftorder", "MO-RF-1o", true), "A"));
        // Raising the entry from 20 to 25 is the change the update must carry into qty, baseqty
        // and every operation.
        entry.set("qty", new BigDecimal("25"));
        entry.set("baseqty", new BigDecimal("25"));
        // The entries are removed using the saved plans' mftentryseq objects, and the order is
        // saved again before the service call.
        order.getDynamicObjectCollection("treeentryentity").remove(removed.getDynamicObject("mftentryseq"));
        order.getDynamicObjectCollection("treeentryentity").remove(removedAudited.getDynamicObject("mftentryseq"));
        Bills.save(order);

        // An empty list means no error messages.
        assertTrue(service.updateMftOrderTechnicsBill(order, entry).isEmpty());

        // The unaudited plan of a removed entry is deleted, the audited one keeps status C, and
        // the other order's plan stays A.
        assertNull(stored("sfc_manftech", removed));
        assertEquals("C", stored("sfc_manftech", removedAudited).getString("billstatus"));
        assertEquals("A", stored("sfc_manftech", otherOrders).getString("billstatus"));
        DynamicObject saved = stored("sfc_manftech", plan);
        assertEquals(0, new BigDecimal("25").compareTo(saved.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("25").compareTo(saved.getBigDecimal("baseqty")));
        assertEquals(Bills.BEGIN, saved.getDate("planstarttime"));
        assertEquals(Bills.END, saved.getDate("planfinishtime"));
        // Only status A (op 10) gets both new times, and E (op 20) keeps its old begin but gets
        // the new end. F, G and the invalidated B keep both old times, while quantities become 25
        // for all five regardless of status or invalid flag.
        Date[] begins = {Bills.BEGIN, OLD_BEGIN, OLD_BEGIN, OLD_BEGIN, OLD_BEGIN};
        Date[] ends = {Bills.END, Bills.END, OLD_END, OLD_END, OLD_END};
        for (int i = 0; i < 5; i++) {
            DynamicObject op = saved.getDynamicObjectCollection("oprentryentity").get(i);
            DynamicObject act = op.getDynamicObjectCollection("actsubentryentity").get(0);
            assertEquals(0, new BigDecimal("25").compareTo(op.getBigDecimal("oprproductionqty")));
            assertEquals(0, new BigDecimal("25").compareTo(op.getBigDecimal("oprqty")), op.getString("oprno"));
            assertEquals(begins[i], op.getDate("oprplanbegintime"), op.getString("oprno"));
            assertEquals(ends[i], op.getDate("oprplanfinishtime"), op.getString("oprno"));
            assertEquals(begins[i], act.getDate("actplanbegintime"));
            assertEquals(ends[i], act.getDate("actplanfinishtime"));
        }
        // P1 holds op 10, whose times were refreshed, so it takes the new times. P2 holds only
        // untouched operations and keeps the old ones, while both sequences get the new quantity
        // 25.
        DynamicObject p1 = saved.getDynamicObjectCollection("proentryentity").get(0);
        DynamicObject p2 = saved.getDynamicObjectCollection("proentryentity").get(1);
        assertEquals(0, new BigDecimal("25").compareTo(p1.getBigDecimal("processseqqty")));
        assertEquals(Bills.BEGIN, p1.getDate("processplanbegintime"));
        assertEquals(Bills.END, p1.getDate("processplanendtime"));
        assertEquals(0, new BigDecimal("25").compareTo(p2.getBigDecimal("processseqqty")));
        assertEquals(OLD_BEGIN, p2.getDate("processplanbegintime"));
        assertEquals(OLD_END, p2.getDate("processplanendtime"));

        // An order entry with no plan at all: the update returns no messages and creates no plan.
        DynamicObject bare = Bills.order("pom_mftorder", "MO-RF-1b", true);
        DynamicObject bareEntry = Bills.entry(bare, "C", "20");
        Bills.save(bare);
        assertTrue(service.updateMftOrderTechnicsBill(bare, bareEntry).isEmpty());
        assertEquals(0, Bills.plansOf("sfc_manftech", bare.getPkValue()).length);
    }

    @Test
    void checkReportsInvalidatedFinishedAndClosedOperations() {
        DynamicObject order = Bills.order("pom_mftorder", "MO-RF-2", true);
        // The plan is audited (C); operations A and E in P1 produce no message.
        DynamicObject plan = plan("sfc_manftech", order, "C");
        op(plan, "P1", "10", "A", false);
        op(plan, "P1", "20", "E", false);
        op(plan, "P1", "30", "F", false);
        op(plan, "P2", "40", "G", false);
        op(plan, "P2", "50", "B", true);
        op(plan, "P2", "60", "F", true);
        Bills.save(plan);
        String no = plan.getString("billno");

        // One message per blocked operation, in operation order, each naming the plan's bill
        // number, the sequence and the operation number. F and G get their own status wording, and
        // op 60, both F and invalidated, gets only the invalidation message.
        assertEquals(List.of("工序状态为“完工”，更新失败（工序计划：" + no + "；工序序列：P1；工序号：30）。",
                "工序状态为“关闭”，更新失败（工序计划：" + no + "；工序序列：P2；工序号：40）。",
                "工序已作废，更新失败（工序计划：" + no + "；工序序列：P2；工序号：50）。",
                "工序已作废，更新失败（工序计划：" + no + "；工序序列：P2；工序号：60）。"),
                service.checkMftOrderTechnicsBill(order));
    }

    @Test
    void checkOfAPropOrderReadsPropPlansWithoutSequence() {
        // On a prop order the messages carry no sequence part and use different wording from the
        // sfc ones.
        DynamicObject order = Bills.order("prop_mftorder", "PROP-RF-3", true);
        DynamicObject plan = plan("prop_manftech", order, "A");
        op(plan, "P1", "10", "F", false);
        op(plan, "P1", "20", "G", false);
        op(plan, "P1", "30", "D", true);
        Bills.save(plan);
        DynamicObject passing = Bills.order("prop_mftorder", "PROP-RF-3b", true);
        DynamicObject passingPlan = plan("prop_manftech", passing, "A");
        // A valid D operation passes here, while the invalidated D of op 30 above is reported.
        op(passingPlan, "P1", "10", "D", false);
        Bills.save(passingPlan);
        String no = plan.getString("billno");

        assertEquals(List.of("工序已“完工”，更新失败（工序计划：" + no + "；工序号：10）。",
                "工序已“关闭”，更新失败（工序计划：" + no + "；工序号：20）。",
                "工序已“作废”，更新失败（工序计划：" + no + "；工序号：30）。"),
                service.checkMftOrderTechnicsBill(order));
        assertTrue(service.checkMftOrderTechnicsBill(passing).isEmpty());
    }

    @Test
    void checkManftechBillBlocksOnAuditedPlansUnlessTheTypeAllows() {
        DynamicObject blocked = Bills.order("pom_mftorder", "MO-RF-4", true);
        Bills.save(plan("sfc_manftech", blocked, "C"));
        DynamicObject allowed = Bills.order("pom_mftorder", "MO-RF-4b", true);
        // isaudittechnis on the order's transaction type lifts the block; it is set before plan()
        // saves the order.
        allowed.getDynamicObject("transactiontype").set("isaudittechnis", true);
        Bills.save(plan("sfc_manftech", allowed, "C"));
        DynamicObject open = Bills.order("pom_mftorder", "MO-RF-4c", true);
        Bills.save(plan("sfc_manftech", open, "B"));

        // Only the audited plan without that flag yields a message naming the order's bill number;
        // null means no block.
        assertEquals("生产工单（MO-RF-4）下游存在已审核的工序计划。", service.checkManftechBill(blocked));
        assertNull(service.checkManftechBill(allowed));
        assertNull(service.checkManftechBill(open));
    }

    @Test
    void audittechnisSubmitsAndAuditsTheMatchingSfcPlans() {
        DynamicObject[] plans = new DynamicObject[3];
        for (int i = 0; i < 3; i++) {
            plans[i] = Bills.save(plan("sfc_manftech", Bills.order("pom_mftorder", "MO-RF-5" + i, true), "A"));
        }

        // plans[2] lies outside the in-filter and stays A after the null call and the call
        // filtering on id -1. Only the two ids in the in-filter end at C.
        service.audittechnis(null);
        service.audittechnis(new QFilter("id", "in", List.of(plans[0].getPkValue(), plans[1].getPkValue())));
        service.audittechnis(new QFilter("id", "=", -1L));

        assertEquals("C", stored("sfc_manftech", plans[0]).getString("billstatus"));
        assertEquals("C", stored("sfc_manftech", plans[1]).getString("billstatus"));
        assertEquals("A", stored("sfc_manftech", plans[2]).getString("billstatus"));
    }

    @Test
    void audittechnisOfAnEntityAuditsItsPlansAndBlankMeansSfc() {
        DynamicObject prop = Bills.save(plan("prop_manftech", Bills.order("prop_mftorder", "PROP-RF-6", true), "A"));
        DynamicObject sfc = Bills.save(plan("sfc_manftech", Bills.order("pom_mftorder", "MO-RF-6", true), "A"));

        // The entity argument picks which plan type is audited: prop_manftech audits the prop
        // plan, and a one-space name falls back to sfc_manftech.
        service.audittechnis(null, "prop_manftech");
        service.audittechnis(new QFilter("id", "=", prop.getPkValue()), "prop_manftech");
        service.audittechnis(new QFilter("id", "=", sfc.getPkValue()), " ");

        assertEquals("C", stored("prop_manftech", prop).getString("billstatus"));
        assertEquals("C", stored("sfc_manftech", sfc).getString("billstatus"));
    }
}
