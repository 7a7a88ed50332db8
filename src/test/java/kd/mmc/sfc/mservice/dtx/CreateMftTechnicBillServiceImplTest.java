package kd.mmc.sfc.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.mmc.sfc.mservice.Bills;

import org.junit.jupiter.api.Test;

class CreateMftTechnicBillServiceImplTest {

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
}
