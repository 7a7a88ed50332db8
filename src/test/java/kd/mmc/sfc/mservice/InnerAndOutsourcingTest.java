/*
 * Exercises the in-house and outsourcing pushes of MftOrderTechnicsCreateBillServiceImpl and the
 * two transaction services built on them. Each test stores one plan operation through operation(),
 * then an order whose single C entry points at that operation through oprentryid, and reads
 * results back by that operation: plans through Bills.plansOf, purchase-order lines through lines.
 * The unit conversions stored once in conversions() give the expected quantities, so every
 * purchase-order case depends on that static setup having run first.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mmc.sfc.mservice.dtx.CreateInnerTechnicBillServiceImpl;
import kd.mmc.sfc.mservice.dtx.CreateOmPurOrderBillServiceImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InnerAndOutsourcingTest {
    /**
     * AUX carries precision 2 and is the material's auxiliary unit, the unit that the auxqty of a
     * purchase line is expressed in.
     */
    static final DynamicObject AUX = Bills.ref("bd_measureunits", ID.genLongId(), "precision", 2, "precisionaccount", "1");
    static final DynamicObject UNIT = Bills.ref("bd_measureunits", ID.genLongId());
    static final DynamicObject BASE = Bills.ref("bd_measureunits", ID.genLongId());
    /**
     * unitconvertdir "A" and auxptyunit tie MAT to AUX; both conversions stored below are keyed on
     * MAT.
     */
    static final DynamicObject MAT = Bills.ref("bd_material", ID.genLongId(), "unitconvertdir", "A", "auxptyunit", AUX);
    final MftOrderTechnicsCreateBillServiceImpl service = new MftOrderTechnicsCreateBillServiceImpl();

    @BeforeAll
    static void conversions() {
        // BASE to UNIT with numerator 1 and denominator 2: a base quantity of 5 becomes a quantity
        // of 2.5.
        Bills.save(Bills.ref("bd_muconv", 0L, "material", MAT, "srcunit", BASE, "desunit", UNIT, "numerator", 1, "denominator", 2));
        // BASE to AUX with numerator 3 and denominator 1: a base quantity of 5 becomes an
        // auxiliary quantity of 15.
        Bills.save(Bills.ref("bd_muconv", 0L, "material", MAT, "srcunit", BASE, "desunit", AUX, "numerator", 3, "denominator", 1));
    }

    /** A stored plan of qty 6 with one operation; gives that operation row. */
    static DynamicObject operation() {
        // The plan quantity 6 differs from the entry quantity 5, so the 5 asserted in the tests
        // shows that quantities come from the order entry, not from the source plan.
        DynamicObject plan = Bills.ref("sfc_manftech", 0L, "org", Bills.ref("bos_org", 1L), "material", MAT,
                "unit", UNIT, "baseunit", BASE, "qty", new BigDecimal("6"));
        DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
        opr.set("oprno", "10");
        Bills.save(plan);
        return opr;
    }

    /** A stored order with one "C" entry naming the operation (0: none); gives the entry. */
    static DynamicObject entry(Object oprId, boolean procedure, boolean inner) {
        DynamicObject order = Bills.order("pom_mftorder", "MO-IO-" + ID.genLongId(), procedure);
        // Replaces the transaction type set by Bills.order with one that also carries
        // isinnerprocess, which decides whether the inbound step pushes purchase orders.
        order.set("transactiontype", Bills.ref("mpdm_transactiontype", 3L, "isprocedure", procedure, "isinnerprocess", inner));
        DynamicObject entry = Bills.entry(order, "C", "5");
        // An oprId of 0 leaves the entry without a usable operation, and such entries push
        // nothing.
        entry.set("oprentryid", oprId);
        Bills.save(order);
        return entry;
    }

    static Object orderId(DynamicObject entry) {
        // The entry's parent is the order saved with it, so its key is the order id that the
        // services filter on.
        return ((DynamicObject) entry.getParent()).getPkValue();
    }

    static DynamicObject[] orders(DynamicObject entry) {
        // Reloads the stored order by id with the full pom_mftorder type, the form in which the
        // services receive it.
        return BusinessDataServiceHelper.load(new Object[]{orderId(entry)}, ORM.create().newDynamicObject("pom_mftorder").getDynamicObjectType());
    }

    /** The stored purchase order lines of the operation, with their bill. */
    static List<DynamicObject> lines(DynamicObject opr) {
        List<DynamicObject> lines = new ArrayList<>();
        for (DynamicObject po : BusinessDataServiceHelper.load("pm_om_purorderbill", "id",
                new QFilter[]{new QFilter("billentry.oprentryid", "=", opr.getPkValue())})) {
            // One purchase order can hold lines of other operations, so only lines whose
            // oprentryid matches this operation are kept.
            po.getDynamicObjectCollection("billentry").stream()
                    .filter(l -> QFilter.same(l.get("oprentryid"), opr.getPkValue())).forEach(lines::add);
        }
        return lines;
    }

    static void assertQty(String expected, Object actual) {
        // compareTo ignores scale, so a stored 2.50 matches "2.5"; the failure message shows both
        // values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void innerStepPushesAPlanFromTheOperationLinkedToTheOrder() throws Exception {
        DynamicObject opr = operation();
        DynamicObject entry = entry(opr.getPkValue(), true, true);
        CommonParam param = new CommonParam();
        // The inner step is driven only by CommonParam: the order ids, the order entity and the
        // triggering operation.
        param.put("ids", List.of((Long) orderId(entry)));
        param.put("entityName", "pom_mftorder");
        param.put("operation", "audit");

        new CreateInnerTechnicBillServiceImpl().execute(param, null);

        DynamicObject[] plans = Bills.plansOf("sfc_manftech", orderId(entry));
        assertEquals(1, plans.length);
        // The bill number is "mt_" followed by the order entry id, and quantities and plan times
        // come from the entry rather than from the source plan.
        assertEquals("mt_" + entry.getPkValue(), plans[0].getString("billno"));
        assertQty("5", plans[0].get("qty"));
        assertQty("5", plans[0].get("baseqty"));
        assertEquals(Bills.BEGIN, plans[0].getDate("planstarttime"));
        assertEquals(Bills.END, plans[0].getDate("planfinishtime"));
        // Both the head link and the operation link point at the order's tree entry table with the
        // order as source bill; the operation link also names the entry as its source row.
        Long table = ConvertMetaServiceHelper.loadTableDefine("pom_mftorder", "treeentryentity").getTableId();
        DynamicObject head = plans[0].getDynamicObjectCollection("billhead_lk").get(0);
        assertEquals(table, head.get("billhead_lk_stableid"));
        assertEquals(orderId(entry), head.get("billhead_lk_sbillid"));
        DynamicObject op = plans[0].getDynamicObjectCollection("oprentryentity").get(0);
        assertEquals("10", op.getString("oprno"));
        DynamicObject link = op.getDynamicObjectCollection("oprentryentity_lk").get(0);
        assertEquals(table, link.get("oprentryentity_lk_stableid"));
        assertEquals(orderId(entry), link.get("oprentryentity_lk_sbillid"));
        assertEquals(entry.getPkValue(), link.get("oprentryentity_lk_sid"));
    }

    @Test
    void anEntryWithAPlanIsRefreshedAndAnOrderWithoutProcedureIsSkipped() {
        DynamicObject entry = entry(operation().getPkValue(), true, true);
        // A second audit of the same order refreshes the existing plan, leaving one plan with
        // quantity 5.
        service.createInnerTechnicsBill(orders(entry), "audit");
        service.createInnerTechnicsBill(orders(entry), "audit");
        DynamicObject[] plans = Bills.plansOf("sfc_manftech", orderId(entry));
        assertEquals(1, plans.length);
        assertQty("5", plans[0].get("qty"));

        DynamicObject first = entry(operation().getPkValue(), true, true);
        DynamicObject second = entry(operation().getPkValue(), true, true);
        DynamicObject[] both = {orders(first)[0], orders(second)[0]};
        // Two orders in one call each get their own plan.
        service.createInnerTechnicsBill(both, "audit");
        assertEquals(1, Bills.plansOf("sfc_manftech", orderId(first)).length);
        assertEquals(1, Bills.plansOf("sfc_manftech", orderId(second)).length);

        DynamicObject off = entry(operation().getPkValue(), false, true);
        DynamicObject after = entry(operation().getPkValue(), true, true);
        // The order without procedure management is skipped without stopping the batch: the order
        // after it still gets its plan.
        service.createInnerTechnicsBill(new DynamicObject[]{orders(off)[0], orders(after)[0]}, "audit");
        assertEquals(0, Bills.plansOf("sfc_manftech", orderId(off)).length);
        assertEquals(1, Bills.plansOf("sfc_manftech", orderId(after)).length);
    }

    @Test
    void purchaseOrderFromOrderEntryQuantities() {
        DynamicObject opr = operation();
        DynamicObject entry = entry(opr.getPkValue(), true, true);

        // Quantities are base quantities keyed by order entry id: a base of 5 gives qty 2.5 and
        // auxqty 15 through the conversions stored above.
        service.createOmPurOrderBill(Map.of((Long) entry.getPkValue(), new BigDecimal("5")));

        List<DynamicObject> lines = lines(opr);
        assertEquals(1, lines.size());
        assertQty("5", lines.get(0).get("baseqty"));
        assertQty("2.5", lines.get(0).get("qty"));
        assertQty("15", lines.get(0).get("auxqty"));
    }

    @Test
    void negativeQuantitiesAndEntriesWithoutOperationPushNothing() {
        DynamicObject opr = operation();
        DynamicObject entry = entry(opr.getPkValue(), true, true);
        DynamicObject none = entry(0L, true, true);
        // A negative quantity and an entry with operation id 0 both yield no line; only the first
        // entry can be checked, through its operation.
        service.createOmPurOrderBill(Map.of((Long) entry.getPkValue(), new BigDecimal("-1"),
                (Long) none.getPkValue(), new BigDecimal("5")));
        assertTrue(lines(opr).isEmpty());
    }

    @Test
    void purchaseOrderFromSeveralRowsTakesTheSumAndTheFirstValues() {
        DynamicObject opr = operation();
        DynamicObject entry = entry(opr.getPkValue(), true, true);
        // Rows are keyed by source property; their baseqty values 2 and 3 are summed to 5, which
        // gives qty 2.5.
        List<Map<String, Object>> rows = List.of(
                Map.of("billentry.baseqty", new BigDecimal("2"), "billentry.note", "N2"),
                Map.of("billentry.baseqty", new BigDecimal("3"), "billentry.note", "N3", "billentry.lot", "L3"));

        service.createOmPurOrderBill(Map.of((Long) entry.getPkValue(), rows),
                Map.of("billentry.lot", "billentry.lot", "billentry.note", "remark"));

        DynamicObject line = lines(opr).get(0);
        assertQty("5", line.get("baseqty"));
        assertQty("2.5", line.get("qty"));
        assertEquals("L3", line.get("lot"));
        assertEquals("N2", ((DynamicObject) line.getParent()).get("remark"));
    }

    @Test
    void oneRowCopiesMappedValuesAndANegativeSumPushesNothing() {
        DynamicObject opr = operation();
        DynamicObject neg = operation();
        Map<Long, List<Map<String, Object>>> res = Map.of(
                (Long) entry(opr.getPkValue(), true, true).getPkValue(),
                List.of(Map.of("billentry.baseqty", new BigDecimal("4"), "billentry.lot", "L1", "billentry.note", "N1")),
                (Long) entry(neg.getPkValue(), true, true).getPkValue(),
                List.of(Map.of("billentry.baseqty", new BigDecimal("3")), Map.of("billentry.baseqty", new BigDecimal("-4"))));

        service.createOmPurOrderBill(res, Map.of("billentry.lot", "billentry.lot", "billentry.note", "remark",
                "billentry.baseqty", "billentry."));

        DynamicObject line = lines(opr).get(0);
        assertQty("4", line.get("baseqty"));
        assertEquals("L1", line.get("lot"));
        assertFalse(line.containsProperty(""));
        assertEquals("N1", ((DynamicObject) line.getParent()).get("remark"));
        assertTrue(lines(neg).isEmpty());
    }

    @Test
    void inboundStepGivesPurchaseOrdersOnlyForInnerProcessOrders() throws Exception {
        DynamicObject inner = operation();
        DynamicObject other = operation();
        DynamicObject innerEntry = entry(inner.getPkValue(), true, true);
        DynamicObject otherEntry = entry(other.getPkValue(), true, false);
        // Each inbound row points at its order and entry through manubillid and manuentryid and
        // carries base quantity 4 and lot L9.
        DynamicObject bill = ORM.create().newDynamicObject("im_mdc_mftmanuinbill");
        for (DynamicObject e : List.of(innerEntry, otherEntry)) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("manubillid", orderId(e));
            row.set("manuentryid", e.getPkValue());
            row.set("baseqty", new BigDecimal("4"));
            row.set("lot", "L9");
        }
        Bills.save(bill);
        CommonParam param = new CommonParam();
        param.put("ids", List.of((Long) bill.getPkValue()));
        param.put("entityName", "im_mdc_mftmanuinbill");
        // orderEntity names the order type that the inbound rows refer to, and propertiesMapping
        // works as in the direct calls above.
        param.put("orderEntity", "pom_mftorder");
        param.put("propertiesMapping", Map.of("billentry.lot", "billentry.lot"));

        new CreateOmPurOrderBillServiceImpl().execute(param, null);

        DynamicObject line = lines(inner).get(0);
        assertQty("4", line.get("baseqty"));
        assertEquals("L9", line.get("lot"));
        // The second order's transaction type has isinnerprocess false, so its operation gets no
        // line although its inbound row looks the same.
        assertTrue(lines(other).isEmpty());
    }
}
