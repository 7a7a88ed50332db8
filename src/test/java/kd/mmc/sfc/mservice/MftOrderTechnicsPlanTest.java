/*
 * Checks how MftOrderTechnicsCreateBillServiceImpl creates, refreshes and deletes plans for order
 * entries. Orders are built with Bills and stored before each call; createMftOrderTechnicsBill
 * takes the orders and an operation key and returns null when all went through, or an ErrorCode
 * whose message names the order that failed a check. Plans are found per entry by mftentryseq and
 * per order by Bills.plansOf, and their status changes go through the platform operations submit
 * and audit.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.junit.jupiter.api.Test;

class MftOrderTechnicsPlanTest {
    private final MftOrderTechnicsCreateBillServiceImpl service = new MftOrderTechnicsCreateBillServiceImpl();

    private static DynamicObject[] plans(String entity, DynamicObject entry) {
        // Finds plans by the order entry they were generated for.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("mftentryseq", "=", entry.getPkValue())});
    }

    private static DynamicObject one(String entity, DynamicObject entry) {
        DynamicObject[] plans = plans(entity, entry);
        // One plan per entry is the rule these tests check.
        assertEquals(1, plans.length);
        return plans[0];
    }

    private static DynamicObject entry(DynamicObject order, String qty, long route) {
        DynamicObject entry = Bills.entry(order, "C", qty);
        // Each entry gets a process route id; the plan copies it, and a changed route makes a
        // re-audit replace the plan.
        entry.set("processroute", Bills.ref("mpdm_processroute", route));
        return entry;
    }

    private static void op(String opKey, DynamicObject... plans) {
        // Runs the platform operation so the plans reach status B or C the normal way.
        OperationServiceHelper.executeOperate(opKey, "sfc_manftech", plans, OperateOption.create());
    }

    @Test
    void auditGivesOnePlanPerEntryOfTypeC() {
        DynamicObject order = Bills.order("pom_mftorder", "MO-PL-1", true);
        DynamicObject c1 = entry(order, "10", 71L);
        DynamicObject c2 = entry(order, "20", 72L);
        c2.set("baseqty", new BigDecimal("40"));
        // The type A entry gets no plan, leaving two plans in all.
        Bills.entry(order, "A", "30");
        Bills.save(order);

        assertNull(service.createMftOrderTechnicsBill(new DynamicObject[]{order}, "audit"));

        assertEquals(2, Bills.plansOf("sfc_manftech", order.getPkValue()).length);
        DynamicObject p = one("sfc_manftech", c1);
        assertEquals("mt_" + c1.getPkValue(), p.getString("billno"));
        // Generated plans start in status A, with the order id stored as a string and org,
        // transaction type, route, quantity and times copied from the order and entry.
        assertEquals("A", p.getString("billstatus"));
        assertEquals(order.getPkValue().toString(), p.getString("manufactureorderid"));
        assertEquals(1L, p.getDynamicObject("org").getPkValue());
        assertEquals(2L, p.getDynamicObject("transactiontype").getPkValue());
        assertEquals(71L, p.getDynamicObject("processroute").getPkValue());
        assertEquals(0, BigDecimal.TEN.compareTo(p.getBigDecimal("qty")));
        assertEquals(Bills.BEGIN, p.getDate("planstarttime"));
        assertEquals(Bills.END, p.getDate("planfinishtime"));
        // baseqty 40 is taken from the entry as it is, not derived from qty 20.
        assertEquals(0, new BigDecimal("40").compareTo(one("sfc_manftech", c2).getBigDecimal("baseqty")));
    }

    @Test
    void reauditUpdatesKeptPlansReplacesRerouted() {
        DynamicObject order = Bills.order("pom_mftorder", "MO-PL-2", true);
        DynamicObject[] e = {entry(order, "10", 70L), entry(order, "10", 70L), entry(order, "10", 70L), entry(order, "10", 70L)};
        Bills.save(order);
        service.createMftOrderTechnicsBill(new DynamicObject[]{order}, "audit");
        DynamicObject kept = one("sfc_manftech", e[0]);
        DynamicObject audited = one("sfc_manftech", e[1]);
        DynamicObject submitted = one("sfc_manftech", e[2]);
        DynamicObject removed = one("sfc_manftech", e[3]);
        // loose is a status C plan of the order whose entry link is cleared.
        DynamicObject loose = Bills.plan("sfc_manftech", order, e[3], "C");
        loose.set("mftentryseq", null);
        Bills.save(loose);
        op("submit", audited, submitted, removed);
        // After these calls e[0]'s plan is in A, e[1]'s in C, and e[2]'s and e[3]'s in B.
        op("audit", audited);
        e[0].set("qty", new BigDecimal("15"));
        e[0].set("planendtime", Bills.BEGIN);
        e[1].set("processroute", Bills.ref("mpdm_processroute", 81L));
        e[2].set("processroute", Bills.ref("mpdm_processroute", 82L));
        order.getDynamicObjectCollection("treeentryentity").remove(e[3]);
        // e[0] changes quantity and end time, e[1] and e[2] change route, and e[3] is removed from
        // the order.
        Bills.save(order);

        assertNull(service.createMftOrderTechnicsBill(new DynamicObject[]{order}, "audit"));

        DynamicObject updated = one("sfc_manftech", e[0]);
        // An unchanged route keeps the same plan id, updated to quantity 15 and the new finish
        // time.
        assertEquals(kept.getPkValue(), updated.getPkValue());
        assertEquals(0, new BigDecimal("15").compareTo(updated.getBigDecimal("qty")));
        assertEquals(Bills.BEGIN, updated.getDate("planfinishtime"));
        for (DynamicObject old : new DynamicObject[]{audited, submitted}) {
            DynamicObject p = one("sfc_manftech", old.getDynamicObject("mftentryseq"));
            assertNotEquals(old.getPkValue(), p.getPkValue());
            // A changed route gives a new plan carrying the new route, even when the old plan was
            // audited or submitted.
            assertEquals(old == audited ? 81L : 82L, p.getDynamicObject("processroute").getPkValue());
        }
        assertEquals(0, plans("sfc_manftech", e[3]).length);
        // Three plans remain for the order, so e[3]'s plan and the loose plan are both gone.
        assertEquals(3, Bills.plansOf("sfc_manftech", order.getPkValue()).length);
    }

    @Test
    void mroAndPropOrdersGetTheirOwnPlans() {
        DynamicObject mro = Bills.order("pom_mroorder", "MRO-PL-3", true);
        DynamicObject m = Bills.entry(mro, "C", "3");
        m.set("workcard", Bills.ref("mpdm_mrocardroute", 91L));
        Bills.save(mro);
        DynamicObject prop = Bills.order("prop_mftorder", "PROP-PL-3", true);
        DynamicObject p = Bills.entry(prop, "C", "4");
        p.set("programme", Bills.ref("prop_programme", 92L));
        Bills.save(prop);

        // Maintenance orders give sfc_mromanuftech plans carrying the entry's workcard; prop
        // orders give prop_manftech plans carrying the entry's programme.
        assertNull(service.createMftOrderTechnicsBill(new DynamicObject[]{mro}, "audit"));
        assertNull(service.createMftOrderTechnicsBill(new DynamicObject[]{prop}, "audit"));

        assertEquals(91L, one("sfc_mromanuftech", m).getDynamicObject("workcard").getPkValue());
        assertEquals(92L, one("prop_manftech", p).getDynamicObject("programme").getPkValue());
    }

    @Test
    void ordersFailingAPreconditionAreNamedAndSkipped() {
        DynamicObject good = Bills.order("pom_mftorder", "MO-PL-4", true);
        entry(good, "1", 70L);
        Bills.save(good);
        DynamicObject noProcedure = Bills.order("pom_mftorder", "MO-PL-4a", false);
        Bills.entry(noProcedure, "C", "1");
        DynamicObject noEntry = Bills.order("pom_mftorder", "MO-PL-4b", true);
        DynamicObject noC = Bills.order("pom_mftorder", "MO-PL-4c", true);
        Bills.entry(noC, "A", "1");
        // Orders without procedure management or without entries are refused with a message; an
        // order whose entries are all type A gets the completion message yet no plan.
        Map<DynamicObject, String> expected = Map.of(
                noProcedure, "生产工单“MO-PL-4a”的生产事务类型没有启用工序管理，不生成工序计划。",
                noEntry, "生产工单“MO-PL-4b”没有分录，无法生成工序计划。",
                noC, "生产工单“MO-PL-4c”生成工序计划完成。");

        expected.forEach((order, message) -> {
            Bills.save(order);
            // good is passed in every call, so its one plan is refreshed each time rather than
            // duplicated, and the message names the other order.
            ErrorCode ec = service.createMftOrderTechnicsBill(new DynamicObject[]{good, order}, "audit");
            assertEquals(message, ec.getMessage());
            assertEquals(0, Bills.plansOf("sfc_manftech", order.getPkValue()).length);
            assertEquals(1, Bills.plansOf("sfc_manftech", good.getPkValue()).length);
        });
    }

    /** An order whose plans are in A and B, then one with an audited plan and one in A. */
    private static DynamicObject[] freeAndHeld(String billno) {
        DynamicObject[] orders = new DynamicObject[2];
        // Order 0 has plans only in A and B; order 1 has one audited plan beside one in A.
        String[][] statuses = {{"A", "B"}, {"C", "A"}};
        for (int i = 0; i < 2; i++) {
            orders[i] = Bills.order("pom_mftorder", billno + i, true);
            DynamicObject[] entries = {Bills.entry(orders[i], "C", "1"), Bills.entry(orders[i], "C", "1")};
            Bills.save(orders[i]);
            for (int j = 0; j < 2; j++) {
                Bills.save(Bills.plan("sfc_manftech", orders[i], entries[j], statuses[i][j]));
            }
        }
        return orders;
    }

    @Test
    void deleteByOrdersRemovesUnauditedPlansOnly() {
        DynamicObject[] o = freeAndHeld("MO-PL-5-");

        // o[1] comes first, yet o[0]'s plans are still deleted: a held order does not stop the
        // others.
        ErrorCode ec = service.createMftOrderTechnicsBill(new DynamicObject[]{o[1], o[0]}, "delete");

        assertEquals("生产工单（MO-PL-5-1）下游存在已审核的工序计划。", ec.getMessage());
        assertEquals(0, Bills.plansOf("sfc_manftech", o[0].getPkValue()).length);
        // One audited plan keeps every plan of its order, including the one in A.
        assertEquals(2, Bills.plansOf("sfc_manftech", o[1].getPkValue()).length);
    }

    @Test
    void deleteByMappingRemovesUnauditedPlansOnly() {
        DynamicObject[] o = freeAndHeld("MO-PL-6-");
        Map<Object, List<Object>> idMapping = new LinkedHashMap<>();
        Map<Object, String> billnoMapping = new LinkedHashMap<>();
        for (DynamicObject order : new DynamicObject[]{o[1], o[0]}) {
            idMapping.put(order.getPkValue(), order.getDynamicObjectCollection("treeentryentity").stream()
                    .map(DynamicObject::getPkValue).collect(Collectors.toList()));
            // The message takes the order's name from billnoMapping, as the NO- prefix shows, not
            // from the stored bill number.
            billnoMapping.put(order.getPkValue(), "NO-" + order.getString("billno"));
        }

        // idMapping gives each order id its entry ids; the order entity and operation key come
        // last.
        ErrorCode ec = service.deleteMftOrderTechnicsBill(idMapping, billnoMapping, "pom_mftorder", "delete");

        assertEquals("生产工单（NO-MO-PL-6-1）下游存在已审核的工序计划。", ec.getMessage());
        assertEquals(0, Bills.plansOf("sfc_manftech", o[0].getPkValue()).length);
        assertEquals(2, Bills.plansOf("sfc_manftech", o[1].getPkValue()).length);
    }
}
