// Stand-in for the platform's save service: stores bills in the in-memory store; a save numbers a bill
// whose billno is blank by its entity's code rule.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String entity = bill.getDataEntityType().getName();
            number(entity, bill);
            DataStore.put(entity, bill);
        }
        return bills;
    }

    public static void update(DynamicObject bill) {
        update(new DynamicObject[]{bill});
    }

    public static void update(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DataStore.put(bill.getDataEntityType().getName(), bill);
        }
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, bills, option);
    }

    /** A blank billno gets the next number of the entity's code rule; without a rule it stays blank. */
    static void number(String entity, DynamicObject bill) {
        if (bill.getString("billno").trim().isEmpty() && CodeRuleServiceHelper.getCodeRule(entity, bill, null) != null) {
            bill.set("billno", CodeRuleServiceHelper.getNumbers(entity, List.of(bill)).get(0));
        }
    }
}
