/*
 * Builds and stores the bills the tests start from: ref makes an unsaved object of any entity with
 * an id and property pairs, order and entry assemble a production order with dated tree entries,
 * plan makes an unsaved plan tied to one order entry, and plansOf reads back the plans of an
 * order. Nothing is stored until save is called, and save returns the same object so calls can be
 * chained.
 */
package kd.mmc.sfc.mservice;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Bills stored through the platform stand-in the way platform code stores them. */
public final class Bills {
    public static final Date BEGIN = new Date(1_800_000_000_000L);
    /**
     * END lies 86,400,000 ms, one day, after BEGIN; tests compare plan start and finish times
     * against these two values.
     */
    public static final Date END = new Date(1_800_086_400_000L);

    private Bills() {
    }

    public static DynamicObject ref(String entity, long id, Object... values) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        obj.set("id", id);
        // values are read as name/value pairs, so an odd count fails at values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** A production order of org 1 whose transaction type has isprocedure as given. */
    public static DynamicObject order(String entity, String billno, boolean isprocedure) {
        DynamicObject order = ORM.create().newDynamicObject(entity);
        order.set("billno", billno);
        order.set("org", ref("bos_org", 1L));
        order.set("transactiontype", ref("mpdm_transactiontype", 2L, "isprocedure", isprocedure));
        return order;
    }

    public static DynamicObject entry(DynamicObject order, String producttype, String qty) {
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("producttype", producttype);
        entry.set("qty", new BigDecimal(qty));
        // baseqty is set equal to qty, so a test that needs them to differ overwrites one of them.
        entry.set("baseqty", new BigDecimal(qty));
        entry.set("planbegintime", BEGIN);
        entry.set("planendtime", END);
        return entry;
    }

    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** An unsaved plan of the entity for the order entry, in the given status, billno "PL-" + entry id. */
    public static DynamicObject plan(String entity, DynamicObject order, DynamicObject entry, String status) {
        DynamicObject plan = ORM.create().newDynamicObject(entity);
        plan.set("billno", "PL-" + entry.getPkValue());
        plan.set("billstatus", status);
        plan.set("manufactureorderid", order.getPkValue());
        plan.set("mftentryseq", entry);
        return plan;
    }

    /**
     * Plans are matched by manufactureorderid alone, so a plan whose entry link is cleared still
     * counts for its order.
     */
    public static DynamicObject[] plansOf(String entity, Object orderId) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("manufactureorderid", "=", orderId)});
    }
}
