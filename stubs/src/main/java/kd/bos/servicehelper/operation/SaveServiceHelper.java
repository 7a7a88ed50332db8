// Stand-in for the platform's save service: stores bills in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DataStore.put(bill.getDataEntityType().getName(), bill);
        }
        return bills;
    }

    public static void update(DynamicObject bill) {
        save(new DynamicObject[]{bill});
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, bills, option);
    }
}
