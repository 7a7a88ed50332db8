/*
 * Tests CreateMftTechnicBillServiceImpl.execute with CommonParam inputs for an order audit and an
 * order delete. On audit, one unaudited plan is expected per order entry. An order built with
 * Bills.order's flag false gets no plan, and the call throws a KDBizException naming it. On
 * delete, unaudited plans are removed, and an order holding an audited plan makes the call throw.
 * The second argument to execute is null in every call.
 */
package kd.mmc.sfc.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.mmc.sfc.mservice.Bills;

import org.junit.jupiter.api.Test;

class CreateMftTechnicBillServiceImplTest {

    /**
     * Parameters for auditing a single order: a list of order ids, the order entity name and the
     * operation name.
     */
    private static CommonParam audit(DynamicObject order) {
        CommonParam param = new CommonParam();
        param.put("ids", List.of((Long) order.getPkValue()));
        param.put("entityName", "pom_mftorder");
        param.put("operation", "audit");
        return param;
    }

    @Test
    void auditOfAnOrderGivesOnePlanPerEntry() throws Exception {
        DynamicObject order = Bills.order("pom_mftorder", "MO-CI-1", true);
        DynamicObject entry = Bills.entry(order, "C", "12");
        Bills.save(order);

        new CreateMftTechnicBillServiceImpl().execute(audit(order), null);

        DynamicObject[] plans = Bills.plansOf("sfc_manftech", order.getPkValue());
        assertEquals(1, plans.length);
        // The plan's bill number is mt_ followed by the entry's key, its status is A and its qty
        // is the entry's 12.
        assertEquals("mt_" + entry.getPkValue(), plans[0].getString("billno"));
        assertEquals("A", plans[0].getString("billstatus"));
        assertEquals(0, new BigDecimal("12").compareTo(plans[0].getBigDecimal("qty")));
        assertEquals(entry.getPkValue(), plans[0].getDynamicObject("mftentryseq").getPkValue());
    }

    @Test
    void anOrderWithoutProcedureGetsNoPlanAndStopsTheStep() {
        DynamicObject order = Bills.order("pom_mftorder", "MO-CI-2", false);
        Bills.entry(order, "C", "5");
        Bills.save(order);

        KDBizException e = assertThrows(KDBizException.class,
                () -> new CreateMftTechnicBillServiceImpl().execute(audit(order), null));

        assertTrue(e.getMessage().contains("MO-CI-2"), e.getMessage());
        assertEquals(0, Bills.plansOf("sfc_manftech", order.getPkValue()).length);
    }

    @Test
    void deleteRemovesUnauditedPlansAndStopsOnAnAuditedOne() {
        DynamicObject free = Bills.order("pom_mftorder", "MO-CI-3", true);
        DynamicObject freeEntry = Bills.entry(free, "C", "1");
        DynamicObject held = Bills.order("pom_mftorder", "MO-CI-4", true);
        DynamicObject heldEntry = Bills.entry(held, "C", "1");
        Bills.save(free);
        Bills.save(held);
        Bills.save(Bills.plan("sfc_manftech", free, freeEntry, "A"));
        Bills.save(Bills.plan("sfc_manftech", held, heldEntry, "C"));
        CommonParam param = new CommonParam();
        param.put("entityName", "pom_mftorder");
        param.put("operation", "delete");
        // entryIds lists the entries, idMapping maps each order to its entries, and billnoMapping
        // maps each order to its bill number, which appears in the error message.
        param.put("entryIds", List.of(freeEntry.getPkValue(), heldEntry.getPkValue()));
        param.put("idMapping", Map.of(free.getPkValue(), List.of(freeEntry.getPkValue()),
                held.getPkValue(), List.of(heldEntry.getPkValue())));
        param.put("billnoMapping", Map.of(free.getPkValue(), "MO-CI-3", held.getPkValue(), "MO-CI-4"));

        KDBizException e = assertThrows(KDBizException.class,
                () -> new CreateMftTechnicBillServiceImpl().execute(param, null));

        // MO-CI-4's audited plan stops the step with this message. By then the free order's
        // unaudited plan is already gone, while the held plan remains.
        assertEquals("生产工单（MO-CI-4）下游存在已审核的工序计划。", e.getMessage());
        assertEquals(0, Bills.plansOf("sfc_manftech", free.getPkValue()).length);
        assertEquals(1, Bills.plansOf("sfc_manftech", held.getPkValue()).length);
    }
}
