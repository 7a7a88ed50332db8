/*
 * Tests ManuftechAutoPushProcessReportBillServiceImpl, which builds process reports from operation
 * plans in two ways. One path takes whole plans with a key, status and quantity; the other takes
 * receipt rows given as maps. Each test stores a fresh two-operation plan, calls autoPushAndSubmit
 * and finds the stored reports by a sumentry field holding the key or entry id passed in. The unit
 * conversion saved before all tests makes one base unit equal two operation units, which the
 * quantity checks rely on.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessReportTest {
    /**
     * Random ids for base unit, operation unit and material; the conversion below ties the three
     * together.
     */
    static final DynamicObject BASE = Bills.ref("bd_measureunits", ID.genLongId());
    static final DynamicObject OPU = Bills.ref("bd_measureunits", ID.genLongId());
    static final DynamicObject MAT = Bills.ref("bd_material", ID.genLongId());
    final ManuftechAutoPushProcessReportBillServiceImpl service = new ManuftechAutoPushProcessReportBillServiceImpl();

    @BeforeAll
    static void conversion() {
        // Numerator 2 over denominator 1 from BASE to OPU for MAT, so a base quantity of 6 reads
        // 12 in the operation unit.
        Bills.save(Bills.ref("bd_muconv", 0L, "material", MAT, "srcunit", BASE, "desunit", OPU, "numerator", 2, "denominator", 1));
    }

    /**
     * A stored plan with operation 10 (inspection "1011", 10 outsourced, 4 reported, activity formula
     * completqty * 2) and operation 20 (first inspection, nothing reported, a broken formula).
     */
    static DynamicObject plan() {
        DynamicObject plan = Bills.ref("sfc_manftech", 0L, "org", Bills.ref("bos_org", 1L), "material", MAT, "baseunit", BASE);
        // Each row is operation number, first-inspection flag, already reported base quantity and
        // activity formula. Both operations have 10 outsourced, so op 10 has 10 - 4 = 6 left and
        // op 20 has 10.
        Object[][] ops = {{"10", false, "4", "sfc_processreportbill.sumentry[0].completqty * 2"}, {"20", true, "0", "1 +"}};
        for (Object[] op : ops) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprno", op[0]);
            opr.set("oprunit", OPU);
            opr.set("inspectiontype", "1011");
            opr.set("firstinspection", op[1]);
            opr.set("totaloproutorderbaseqty", new BigDecimal("10"));
            opr.set("oprtotalreportbaseqty", new BigDecimal(op[2].toString()));
            opr.getDynamicObjectCollection("actsubentryentity").addNew()
                    .set("actstandardformula", Bills.ref("sfc_formula", ID.genLongId(), "formula", op[3]));
        }
        return Bills.save(plan);
    }

    static Object opr(DynamicObject plan, int i) {
        return plan.getDynamicObjectCollection("oprentryentity").get(i).getPkValue();
    }

    /** The stored reports whose sumentry field has the value. */
    static DynamicObject[] reports(String field, Object value) {
        // Matches on a sumentry field, so a report is found through any one of its lines.
        return BusinessDataServiceHelper.load("sfc_processreportbill", "id", new QFilter[]{new QFilter("sumentry." + field, "=", value)});
    }

    static void assertQty(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so 3 and 3.00 count as equal; the message shows the stored
        // value.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + ": " + row.get(field));
    }

    static Map<String, Object> row(Object techid, Object oprentryid, String baseqty, String seq, String num) {
        // Copied into a HashMap so entryid can be added. billid and entryid are fresh for each
        // row, and billno is R- followed by num.
        Map<String, Object> row = new HashMap<>(Map.of("techid", techid, "oprentryid", oprentryid, "baseqty", new BigDecimal(baseqty),
                "billno", "R-" + num, "seq", seq, "billid", ID.genLongId(), "num", num));
        row.put("entryid", ID.genLongId());
        return row;
    }

    @Test
    void planGivesOneAuditedReportWithALinePerOperation() {
        DynamicObject plan = plan();
        long pk = ID.genLongId();

        // Status A with quantity 3 gives no errors and one audited report numbered GXHB..., found
        // by the key passed as pk.
        assertTrue(service.autoPushAndSubmit(new DynamicObject[]{plan}, pk, "A", new BigDecimal("3")).isEmpty());

        DynamicObject[] reports = reports("manuinbillentryid", pk);
        assertEquals(1, reports.length);
        assertEquals("C", reports[0].getString("billstatus"));
        assertTrue(reports[0].getString("billno").startsWith("GXHB"), reports[0].getString("billno"));
        DynamicObjectCollection lines = reports[0].getDynamicObjectCollection("sumentry");
        assertEquals(2, lines.size());
        for (DynamicObject line : lines) {
            // Each operation line gets the full 3 as both complete and qualified quantity.
            assertQty("3", line, "completqty");
            assertQty("3", line, "qualifyqty");
        }
        assertEquals(opr(plan, 0), lines.get(0).get("oprentryid"));
        // Op 10's formula doubles the line's completqty: 3 * 2 = 6.
        assertQty("6", lines.get(0).getDynamicObjectCollection("repsubentryentity").get(0), "repactualqty");
    }

    @Test
    void scrapStatusAndABrokenFormula() {
        long pk = ID.genLongId();
        // Status D moves the whole 3 into scrap and leaves qualified, work waste and rework at 0.
        service.autoPushAndSubmit(new DynamicObject[]{plan()}, pk, "D", new BigDecimal("3"));

        DynamicObjectCollection lines = reports("manuinbillentryid", pk)[0].getDynamicObjectCollection("sumentry");
        for (DynamicObject line : lines) {
            assertQty("0", line, "qualifyqty");
            assertQty("0", line, "workwasteqty");
            assertQty("0", line, "reworkqty");
            assertQty("3", line, "scrapqty");
        }
        // The activity of op 20, whose formula is "1 +", has no repactualqty property at all
        // rather than a zero.
        assertFalse(lines.get(1).getDynamicObjectCollection("repsubentryentity").get(0).containsProperty("repactualqty"));
    }

    @Test
    void receiptRowGivesAnAuditedReportOfTheRemainingQuantity() {
        DynamicObject plan = plan();
        // A receipt of 8 base units against op 10, which has only 6 left (10 outsourced minus 4
        // reported).
        Map<String, Object> row = row(plan.getPkValue(), opr(plan, 0), "8", "1", "1");

        service.autoPushAndSubmit(List.of(row));

        DynamicObject[] reports = reports("processentryid", row.get("entryid"));
        assertEquals(1, reports.length);
        assertEquals("C", reports[0].getString("billstatus"));
        assertTrue(reports[0].getString("billno").startsWith("GXHB"), reports[0].getString("billno"));
        DynamicObject line = reports[0].getDynamicObjectCollection("sumentry").get(0);
        // Capped at the remaining 6 base units, which is 12 in operation units by the 2:1
        // conversion; the formula then gives 12 * 2 = 24.
        assertQty("6", line, "completbaseqty");
        assertQty("12", line, "completqty");
        assertQty("6", line, "qualifybaseqty");
        assertQty("12", line, "qualifyqty");
        assertEquals("im_mdc_omcmplinbil_opm", line.get("autosrcbilltype"));
        // The source row's bill id and entry id are kept on the line as strings.
        assertEquals(row.get("billid").toString(), line.get("processid"));
        assertEquals(row.get("entryid").toString(), line.get("manuinbillentryid"));
        assertQty("24", line.getDynamicObjectCollection("repsubentryentity").get(0), "repactualqty");
    }

    @Test
    void receiptRowsBelowTheRemainderSkippedOrFailingToPush() {
        DynamicObject plan = plan();
        // All three rows share num 3, so each billno is R-3, and they differ in seq. small takes 3
        // of op 20's remaining 10, zero has base quantity 0, and missing points to plan id -5.
        Map<String, Object> small = row(plan.getPkValue(), opr(plan, 1), "3", "1", "3");
        Map<String, Object> zero = row(plan.getPkValue(), opr(plan, 0), "0", "2", "3");
        Map<String, Object> missing = row(-5L, opr(plan, 0), "2", "3", "3");

        // The call throws for the missing row, naming R-3 and its seq 3, yet the report for the
        // small row is already stored and audited.
        KDBizException e = assertThrows(KDBizException.class, () -> service.autoPushAndSubmit(List.of(small, zero, missing)));

        assertTrue(e.getMessage().contains("R-3") && e.getMessage().contains("第3行"), e.getMessage());
        DynamicObject[] reports = reports("processentryid", small.get("entryid"));
        assertEquals("C", reports[0].getString("billstatus"));
        DynamicObject line = reports[0].getDynamicObjectCollection("sumentry").get(0);
        // 3 base units become 6 operation units; op 20 is first inspection, and its line has no
        // qualifyqty property.
        assertQty("3", line, "completbaseqty");
        assertQty("6", line, "completqty");
        assertFalse(line.containsProperty("qualifyqty"));
        // A row with zero quantity gives no report.
        assertEquals(0, reports("processentryid", zero.get("entryid")).length);
    }
}
