/*
 * Drives three transfer-card transaction steps against the stored data: pushing outsourcing
 * applications from a plan's operations, pushing manufacturing inbound bills from a card's
 * out-entries, and the order book-date update. Each test builds saved sfc_manftech plans with
 * plan() and a sfc_protransferbill card with card(). It then adds out-entries, and sometimes
 * in-entries, that point back at a plan, saves the card and calls a service with the CommonParam
 * from param(). A plan must be saved before its rows are referenced, and the card before param()
 * reads its id. Outcomes are read back by querying the stored applications and inbound bills.
 */
package kd.mmc.sfc.mservice.dtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.sfc.mservice.Bills;

import org.junit.jupiter.api.Test;

class TransferCardStepsTest {
    /**
     * Shared counter for bill numbers, bumped by both plan() and card(), so each bill made in a
     * run gets a distinct number.
     */
    private static int n;

    /** A stored plan of that status, one operation per machining type, with isautowarehouse on its type. */
    private static DynamicObject plan(String billstatus, boolean autoWarehouse, String... machiningTypes) {
        DynamicObject plan = ORM.create().newDynamicObject("sfc_manftech");
        plan.set("billno", "TC-PLAN-" + (++n));
        plan.set("billstatus", billstatus);
        plan.set("org", Bills.ref("bos_org", 1L));
        plan.set("transactiontype", Bills.ref("mpdm_transactiontype", 4L, "isautowarehouse", autoWarehouse));
        for (String type : machiningTypes) {
            plan.getDynamicObjectCollection("oprentryentity").addNew().set("machiningtype", type);
        }
        // The saved plan is returned so that the plan and its operation rows carry the ids that
        // inEntries, out and omApplied read.
        return Bills.save(plan);
    }

    /**
     * Left unsaved so rows can still be added; callers save it before param() takes its id.
     */
    private static DynamicObject card() {
        DynamicObject card = ORM.create().newDynamicObject("sfc_protransferbill");
        card.set("billno", "TC-" + (++n));
        card.set("org", Bills.ref("bos_org", 1L));
        return card;
    }

    /** Each operation of the plan as an in-entry of the card. */
    private static void inEntries(DynamicObject card, DynamicObject plan) {
        for (DynamicObject opr : plan.getDynamicObjectCollection("oprentryentity")) {
            DynamicObject in = card.getDynamicObjectCollection("inentryentity").addNew();
            // Each in-entry carries the machining type of its operation, which is what the
            // outsourcing tests vary between 1001 and 1002.
            in.set("inprocessplan", Bills.ref("sfc_manftech", (Long) plan.getPkValue()));
            in.set("inprocessid", Bills.ref("oprentryentity", (Long) opr.getPkValue(), "machiningtype", opr.get("machiningtype")));
        }
    }

    private static DynamicObject out(DynamicObject card, DynamicObject plan, boolean warehousepoint, String biztype, String transfertype) {
        DynamicObject out = card.getDynamicObjectCollection("outentryentity").addNew();
        out.set("outprocessplan", Bills.ref("sfc_manftech", (Long) plan.getPkValue()));
        out.set("warehousepoint", warehousepoint);
        out.set("biztype", biztype);
        out.set("transfertype", transfertype);
        return out;
    }

    /**
     * ids holds only this card; manftechIds is the set of plan ids given to the inbound push, and
     * null in the tests of the other two services.
     */
    private static CommonParam param(DynamicObject card, Set<Object> manftechIds) {
        CommonParam param = new CommonParam();
        param.put("ids", List.of((Long) card.getPkValue()));
        param.put("entityName", "sfc_protransferbill");
        param.put("manftechIds", manftechIds);
        return param;
    }

    /** Operation row ids of the saved outsourcing applications of the plan. */
    private static Set<Object> omApplied(DynamicObject plan) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject apply : BusinessDataServiceHelper.load("sfc_omapplybill", "id",
                new QFilter[]{new QFilter("manftech", "=", plan.getPkValue())})) {
            // Collects oprentryid from every row of every application, so an operation pushed
            // twice shows only once in the set; the number of applications is checked separately.
            apply.getDynamicObjectCollection("entryentity").forEach(r -> ids.add(r.get("oprentryid")));
        }
        return ids;
    }

    private static Set<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
    }

    @Test
    void sequenceCardPushesItsOutsourcedOperationsIntoOneApplication() throws Exception {
        // Operations 0 and 2 are of type 1002 and operation 1 is of type 1001; the card gets one
        // normal ("1") and one SEQUENCE out-entry.
        DynamicObject plan = plan("C", false, "1002", "1001", "1002");
        DynamicObject card = card();
        out(card, plan, false, "1", "B");
        out(card, plan, false, ProtransferBiztypeEnum.SEQUENCE.getValue(), "B");
        inEntries(card, plan);
        Bills.save(card);

        assertNull(new AutoPushManftechServiceImpl().execute(param(card, null), null));

        List<DynamicObject> oprs = plan.getDynamicObjectCollection("oprentryentity");
        // Only the two 1002 rows (first and third) are expected, and the next assertion expects
        // them in a single application although the card has two out-entries.
        assertEquals(ids(List.of(oprs.get(0), oprs.get(2))), omApplied(plan));
        assertEquals(1, BusinessDataServiceHelper.load("sfc_omapplybill", "id",
                new QFilter[]{new QFilter("manftech", "=", plan.getPkValue())}).length);
    }

    @Test
    void noSequenceRowNoOutsourcedOperationOrNoAuditedPlanPushesNothing() throws Exception {
        // Each case changes one thing from the pushing case above: case 0 has only a normal
        // out-entry, case 1 has a SEQUENCE one but only a 1001 operation, and case 2 has both but
        // plan status B instead of C.
        DynamicObject[] plans = {plan("C", false, "1002"), plan("C", false, "1001"), plan("B", false, "1002")};
        String[] biztypes = {"1", ProtransferBiztypeEnum.SEQUENCE.getValue(), ProtransferBiztypeEnum.SEQUENCE.getValue()};
        for (int i = 0; i < plans.length; i++) {
            DynamicObject card = card();
            out(card, plans[i], false, biztypes[i], "B");
            inEntries(card, plans[i]);
            new AutoPushManftechServiceImpl().execute(param(Bills.save(card), null), null);
            // The message names the failing case by its index.
            assertEquals(Set.of(), omApplied(plans[i]), "case " + i);
        }
    }

    @Test
    void qualifyingOutEntriesGiveOneSavedInboundBill() throws Exception {
        // Both plans are status C with one 1001 operation and differ only in the transaction
        // type's isautowarehouse.
        DynamicObject auto = plan("C", true, "1001");
        DynamicObject manual = plan("C", false, "1001");
        DynamicObject card = card();
        // b and c are the only out-entries meeting every condition: auto plan, warehousepoint on,
        // biztype "1" and transfertype B or C. The four after them each break one condition:
        // warehousepoint off, SEQUENCE, transfertype A, or the manual plan.
        DynamicObject b = out(card, auto, true, "1", "B");
        DynamicObject c = out(card, auto, true, "1", "C");
        out(card, auto, false, "1", "B");
        out(card, auto, true, ProtransferBiztypeEnum.SEQUENCE.getValue(), "B");
        out(card, auto, true, "1", "A");
        out(card, manual, true, "1", "B");
        Bills.save(card);

        assertNull(new AutoPushManuInBillServiceImpl().execute(param(card, Set.of(auto.getPkValue(), manual.getPkValue())), null));

        // Filtering on this card's out-entry ids keeps inbound bills saved by other tests out of
        // the count.
        DynamicObject[] inBills = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id",
                new QFilter[]{new QFilter("billentry.protransferentryid", "in", ids(card.getDynamicObjectCollection("outentryentity")))});
        assertEquals(1, inBills.length);
        assertEquals(ids(List.of(b, c)), inBills[0].getDynamicObjectCollection("billentry").stream()
                .map(r -> r.get("protransferentryid")).collect(Collectors.toSet()));
    }

    @Test
    void aFailedInboundPushSavesNothing() {
        DynamicObject auto = plan("C", true, "1001");
        DynamicObject stored = card();
        DynamicObject storedRow = out(stored, auto, true, "1", "B");
        Bills.save(stored);
        DynamicObject unstored = card();
        // Ids are set by hand on a card that is never saved, so the push gets a card and a row
        // that the store does not hold.
        unstored.set("id", 48_000_000_001L);
        out(unstored, auto, true, "1", "B").set("id", 48_000_000_002L);

        // Called directly with the two cards and a plan map, not through execute; the test passes
        // only if no exception escapes.
        new AutoPushManuInBillServiceImpl().autoPushMftManuInBill(new DynamicObject[]{stored, unstored},
                Map.of(auto.getPkValue(), auto));

        // Neither row may have an inbound bill: the failure on the unsaved card must also keep the
        // stored card's bill from being saved.
        assertEquals(0, BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "id", new QFilter[]{new QFilter(
                "billentry.protransferentryid", "in", List.of(storedRow.getPkValue(), 48_000_000_002L))}).length);
    }

    @Test
    void updateOrderBookDateReturnsNullAndChangesNothing() throws Exception {
        DynamicObject card = card();
        out(card, plan("C", false, "1001"), true, "1", "B");
        Bills.save(card);
        // The snapshot is taken after the card is saved, so only the effect of the service call is
        // compared.
        String before = DataStore.snapshot().toString();

        assertNull(new UpdateOrderBookDateServiceImpl().execute(param(card, null), null));

        assertEquals(before, DataStore.snapshot().toString());
    }
}
