// Stand-in for the platform's operation service: save, submit, unsubmit, audit, unaudit, delete and the
// "donothing_*" operations, as bill status changes on the in-memory store; save numbers as SaveServiceHelper.save.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** Given bills are stored as they are, then the operation applies its change. */
    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
        for (DynamicObject bill : bills) {
            if (!"save".equals(opKey) && !opKey.startsWith("donothing")) {
                DataStore.put(entity, bill);
            }
        }
        return apply(opKey, entity, Arrays.asList(bills));
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = DataStore.get(entity, id);
            if (bill == null) {
                result.addError(id, String.format("数据（%s）不存在。", id));
            } else {
                bills.add(bill);
            }
        }
        OperationResult applied = apply(opKey, entity, bills);
        result.getSuccessPkIds().addAll(applied.getSuccessPkIds());
        applied.getAllErrorOrValidateInfo().forEach(e -> result.addError(e.getPkValue(), e.getMessage()));
        return result;
    }

    /**
     * This only checks and changes the bill status, whereas the platform's operations also run
     * their configured validators and plugins, which this stub skips.
     */
    private static OperationResult apply(String opKey, String entity, List<DynamicObject> bills) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            String status = bill.getString("billstatus");
            if ("save".equals(opKey)) {
                if (status.isEmpty()) {
                    bill.set("billstatus", "A");
                }
                SaveServiceHelper.number(entity, bill);
                DataStore.put(entity, bill);
            } else if (opKey.startsWith("donothing")) {
                // changes nothing
            } else if ("delete".equals(opKey)) {
                if (!"A".equals(status)) {
                    result.addError(bill.getPkValue(), String.format("单据（%s）不是暂存状态，不能删除。", bill.getString("billno")));
                    continue;
                }
                DataStore.remove(entity, bill.getPkValue());
            } else {
                String[] change = transition(opKey);
                if (!change[0].equals(status)) {
                    result.addError(bill.getPkValue(), String.format("单据（%s）的状态为“%s”，不能执行“%s”。", bill.getString("billno"), status, opKey));
                    continue;
                }
                bill.set("billstatus", change[1]);
                DataStore.put(entity, bill);
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    private static String[] transition(String opKey) {
        switch (opKey) {
            case "submit":
                return new String[]{"A", "B"};
            case "unsubmit":
                return new String[]{"B", "A"};
            case "audit":
                return new String[]{"B", "C"};
            case "unaudit":
                return new String[]{"C", "A"};
            default:
                throw new IllegalArgumentException("unknown operation: " + opKey);
        }
    }
}
