/*
 * Tests the release, unrelease and unrelease-validation entry points of
 * MftOrderTechnicsCreateBillServiceImpl on stored sfc_manftech and sfc_mromanuftech plans.
 * orderEntry stores an order with one entry carrying a task and business status. plan stores a
 * plan tied to that entry, with operations built from short status codes. Each test passes the
 * reloaded plan to the service and checks the returned error strings. A shared counter keeps bill
 * numbers distinct across all tests.
 */
package kd.mmc.sfc.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class MftOrderTechnicsReleaseTest {
    private static final MftOrderTechnicsCreateBillServiceImpl SERVICE = new MftOrderTechnicsCreateBillServiceImpl();
    /**
     * Incremented for every order and plan built, giving REL-MO-n and REL-PLAN-n numbers; it is
     * static, so numbers never repeat within one run.
     */
    private static int n;

    /** A stored order entry with that task and business status. */
    private static DynamicObject orderEntry(String orderEntity, String taskstatus, String bizstatus) {
        DynamicObject order = Bills.order(orderEntity, "REL-MO-" + (++n), true);
        // The order has this single entry, which entryStatus later reads at index 0.
        DynamicObject entry = Bills.entry(order, "C", "10");
        entry.set("taskstatus", taskstatus);
        entry.set("bizstatus", bizstatus);
        Bills.save(order);
        return entry;
    }

    /** A stored plan on that entry, loaded back; one operation OP10, OP20... per status, "E!" = E invalidated. */
    private static DynamicObject plan(String entity, String billstatus, DynamicObject entry, boolean releaseTechnis, String... oprStatus) {
        DynamicObject plan = ORM.create().newDynamicObject(entity);
        plan.set("billno", "REL-PLAN-" + (++n));
        plan.set("billstatus", billstatus);
        plan.set("mftentryseq", Bills.ref("treeentryentity", (Long) entry.getPkValue()));
        // isreleasetechnis on transaction type 3 carries the releaseTechnis flag; in the
        // unrelease-op test it decides whether operations are reset.
        plan.set("transactiontype", Bills.ref("mpdm_transactiontype", 3L, "isreleasetechnis", releaseTechnis));
        for (int i = 0; i < oprStatus.length; i++) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprparent", 1);
            // Multiplication binds before concatenation, giving OP10, OP20 and so on.
            opr.set("oprno", "OP" + (i + 1) * 10);
            // The first character is the status and a trailing '!' marks the operation
            // invalidated, so "E!" becomes status E with oprinvalid true.
            opr.set("oprstatus", oprStatus[i].substring(0, 1));
            opr.set("oprinvalid", oprStatus[i].endsWith("!"));
        }
        // Returned reloaded after saving, so the service gets the stored form with its primary
        // keys.
        return BusinessDataServiceHelper.loadSingle(Bills.save(plan).getPkValue(), entity);
    }

    private static String entryStatus(String orderEntity, DynamicObject entry) {
        // The entry's parent is the order, whose key reloads the stored status of its first and
        // only entry.
        Object orderId = ((DynamicObject) entry.getParent()).getPkValue();
        return BusinessDataServiceHelper.loadSingle(orderId, orderEntity)
                .getDynamicObjectCollection("treeentryentity").get(0).getString("status");
    }

    private static void assertOne(List<String> errors, String... parts) {
        // Exactly one error is expected, and it must contain every given part; the error text
        // serves as the failure message.
        assertEquals(1, errors.size(), errors.toString());
        for (String part : parts) {
            assertTrue(errors.get(0).contains(part), errors.get(0));
        }
    }

    @Test
    void releaseListsLiveOperationsOutsideAToC() {
        DynamicObject entry = orderEntry("pom_mftorder", "B", "A");
        // Release accepts operations in A, B and C and ignores invalidated ones, so E! is not
        // reported. With D present, exactly one error names the plan and OP20, and the plan's
        // status stays C.
        assertEquals(List.of(), SERVICE.autoDoRelease(plan("sfc_manftech", "C", entry, false, "A", "B", "C", "E!")));
        DynamicObject plan = plan("sfc_manftech", "C", entry, false, "A", "D", "E!");
        assertOne(SERVICE.autoDoRelease(plan), plan.getString("billno"), "OP20");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "sfc_manftech").getString("billstatus"));
    }

    @Test
    void unreleaseAndItsValidationListInvalidatedOperationsAndThoseOutsideDToG() {
        DynamicObject entry = orderEntry("pom_mftorder", "B", "A");
        // Unrelease accepts D to G, and autoDoUnRelease and autoDoUnReleaseVal must return the
        // same result.
        DynamicObject good = plan("sfc_manftech", "C", entry, false, "D", "E", "F", "G");
        assertEquals(List.of(), SERVICE.autoDoUnRelease(good));
        assertEquals(List.of(), SERVICE.autoDoUnReleaseVal(good));
        // For D, E!, A, the invalidated OP20 is reported first, then OP30, whose status A is
        // outside D to G.
        DynamicObject bad = plan("sfc_manftech", "C", entry, false, "D", "E!", "A");
        for (List<String> errors : List.of(SERVICE.autoDoUnRelease(bad), SERVICE.autoDoUnReleaseVal(bad))) {
            assertEquals(2, errors.size(), errors.toString());
            assertTrue(errors.get(0).contains("已作废") && errors.get(0).contains("OP20"), errors.get(0));
            assertTrue(errors.get(1).contains("不满足") && errors.get(1).contains("OP30"), errors.get(1));
        }
    }

    @Test
    void unreleaseOpResetsOperationsStampsThePlanAndSetsTheOrderEntryToD() {
        long user = RequestContext.get().getCurrUserId();
        // Each case is plan entity, order entity and release flag. The two true cases differ only
        // in order type, so the per-operation stamps can be tied to the mro order.
        String[][] cases = {{"sfc_manftech", "pom_mftorder", "true"}, {"sfc_mromanuftech", "pom_mroorder", "true"},
                {"sfc_manftech", "pom_mftorder", "false"}};
        for (String[] c : cases) {
            boolean reset = Boolean.parseBoolean(c[2]);
            DynamicObject entry = orderEntry(c[1], "B", "A");
            SERVICE.autoDoUnReleaseOp(plan(c[0], "C", entry, reset, "E", "F"));
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(c[0], "id",
                    new QFilter[]{new QFilter("mftentryseq", "=", entry.getPkValue())});
            assertEquals(user, stored.getLong("modifier"));
            assertNotNull(stored.getDate("modifytime"));
            for (DynamicObject opr : stored.getDynamicObjectCollection("oprentryentity")) {
                // Operations go back to A only when the flag is true. Per-operation modify time
                // and modifier are stamped only for the mro order with the flag; otherwise the
                // modifier reads 0.
                assertEquals(reset, "A".equals(opr.getString("oprstatus")), c[0]);
                boolean mroStamps = reset && "pom_mroorder".equals(c[1]);
                assertEquals(mroStamps, opr.getDate("oprmodifytime") != null, c[0]);
                assertEquals(mroStamps ? user : 0L, opr.getLong("oprmodifier"));
            }
            // The order entry ends in status D in every case, whatever the flag.
            assertEquals("D", entryStatus(c[1], entry), c[0]);
        }
    }

    @Test
    void notAuditedPlansAndDownstreamBillsStopTheChecks() {
        DynamicObject closed = orderEntry("pom_mftorder", "C", "A");
        // A plan in status B on an entry with task status C still gives only one error, the
        // unaudited one, so that check ends the rest.
        DynamicObject plan = plan("sfc_manftech", "B", closed, false, "D");
        assertOne(SERVICE.autoDoRelease(plan), "未审核", plan.getString("billno"));
        assertOne(SERVICE.autoDoUnRelease(plan), "未审核", plan.getString("billno"));

        DynamicObject pushed = plan("sfc_manftech", "C", orderEntry("pom_mftorder", "C", "A"), false, "D");
        // A process report linked back through billhead_lk, with the sfc_manftech main table id
        // and the plan's key, counts as a downstream bill. All three checks then return only that
        // error, although the entry's task status C would otherwise be reported.
        DynamicObject down = ORM.create().newDynamicObject("sfc_processreportbill");
        DynamicObject link = down.getDynamicObjectCollection("billhead_lk").addNew();
        link.set("billhead_lk_stableid", EntityMetadataCache.loadMainTableDefine("sfc_manftech").getTableId());
        link.set("billhead_lk_sbillid", pushed.getPkValue());
        Bills.save(down);
        assertOne(SERVICE.autoDoRelease(pushed), "下游单据");
        assertOne(SERVICE.autoDoUnRelease(pushed), "下游单据");
        assertOne(SERVICE.autoDoUnReleaseVal(pushed), "下游单据");
    }

    @Test
    void orderEntryStatusesBlockAsCheckManuOrderUtilSays() {
        DynamicObject finished = plan("sfc_manftech", "C", orderEntry("pom_mftorder", "C", "A"), false, "A");
        // Task status C gives the finished wording and D the closed wording, both naming the task
        // status.
        assertOne(SERVICE.autoDoRelease(finished), "任务状态", "完工", finished.getString("billno"));
        DynamicObject closed = plan("sfc_manftech", "C", orderEntry("pom_mftorder", "D", "A"), false, "E");
        assertOne(SERVICE.autoDoUnRelease(closed), "任务状态", "关闭");
        assertOne(SERVICE.autoDoUnReleaseVal(closed), "任务状态", "关闭");

        // Business status B blocks release but not unrelease: unrelease of the same plan reports
        // only OP10, whose status A is outside D to G.
        DynamicObject ended = plan("sfc_manftech", "C", orderEntry("pom_mftorder", "B", "B"), false, "A", "E");
        assertOne(SERVICE.autoDoRelease(ended), "业务状态", "完结");
        assertOne(SERVICE.autoDoUnRelease(ended), "OP10");

        // For mro orders, business status C blocks release. With status A, the E operation blocks
        // release as outside A to C, yet passes both unrelease checks.
        DynamicObject mroClosed = plan("sfc_mromanuftech", "C", orderEntry("pom_mroorder", "B", "C"), false, "A");
        assertOne(SERVICE.autoDoRelease(mroClosed), "业务状态", "关闭");
        DynamicObject mro = plan("sfc_mromanuftech", "C", orderEntry("pom_mroorder", "B", "A"), false, "E");
        assertOne(SERVICE.autoDoRelease(mro), "OP10");
        assertEquals(List.of(), SERVICE.autoDoUnRelease(mro));
        assertEquals(List.of(), SERVICE.autoDoUnReleaseVal(mro));
    }
}
