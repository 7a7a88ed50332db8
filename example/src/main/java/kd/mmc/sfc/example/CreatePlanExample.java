/*
 * The start: does the platform's part and no more. It stores a production order through the
 * platform stand-in, runs the plan generation step as the transaction runner would on the order's
 * audit, and prints the process plans then stored.
 */
package kd.mmc.sfc.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.mservice.dtx.CreateMftTechnicBillServiceImpl;

public class CreatePlanExample {

    /**
     * Builds a production order with one entry in memory, saves it, then feeds its key to the plan
     * service and lists whatever plans are stored afterwards.
     */
    public static void main(String[] args) throws Exception {
        ORM orm = ORM.create();
        DynamicObject org = orm.newDynamicObject("bos_org");
        org.set("id", 100001L);
        DynamicObject transactionType = orm.newDynamicObject("mpdm_transactiontype");
        transactionType.set("id", 200001L);
        transactionType.set("isprocedure", true);

        DynamicObject order = orm.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-0001");
        order.set("org", org);
        order.set("transactiontype", transactionType);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("producttype", "C");
        entry.set("qty", new BigDecimal("10"));
        entry.set("baseqty", new BigDecimal("10"));
        entry.set("planbegintime", new Date());
        // The planned end is 86,400,000 ms, that is 24 hours, after the planned begin time.
        entry.set("planendtime", new Date(System.currentTimeMillis() + 86400000L));
        // The save has to come first because the order's primary key is read right below to build
        // the ids parameter.
        SaveServiceHelper.save(new DynamicObject[]{order});

        CommonParam param = new CommonParam();
        // A one-element list holding the saved order's key, cast to Long.
        param.put("ids", List.of((Long) order.getPkValue()));
        param.put("entityName", "pom_mftorder");
        param.put("operation", "audit");
        // The parameter carries the same three keys named above: the ids, the entity name and the
        // operation key.
        new CreateMftTechnicBillServiceImpl().execute(param, null);

        // No filter is given, so every stored sfc_manftech bill is listed, not only those of this
        // order; try-with-resources closes the DataSet.
        try (DataSet plans = QueryServiceHelper.queryDataSet("example", "sfc_manftech",
                "id,billno,billstatus,mftentryseq,manufactureorderid,qty", null, null)) {
            for (Row plan : plans) {
                // Prints one line per stored plan row.
                System.out.printf("sfc_manftech id=%s billno=%s billstatus=%s mftentryseq=%s manufactureorderid=%s qty=%s%n",
                        plan.get("id"), plan.get("billno"), plan.get("billstatus"), plan.get("mftentryseq"),
                        plan.get("manufactureorderid"), plan.get("qty"));
            }
        }
    }
}
