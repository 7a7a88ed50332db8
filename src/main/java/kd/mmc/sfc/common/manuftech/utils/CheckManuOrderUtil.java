/*
 * Checks and updates of the production order entry behind a process plan. The checks read the
 * entry data that QueryOrderUtil.getOrderByEntryId / getMroOrderByEntryId return; the update writes
 * the entry's release status after a plan is released or unreleased.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

/**
 * 工单分录状态校验与更新
 * <p>
 * Codes read by the checks (treeentryentity fields of the order):
 * <ul>
 * <li>taskstatus (任务状态): blank or "A" planned, "B" in progress, "C" finished (完工), "D" closed
 * (关闭). Finished and closed entries block the action.</li>
 * <li>bizstatus (业务状态): blank or "A" normal, "B" finished (完结), "C" closed (关闭). Finished and
 * closed entries block the action.</li>
 * </ul>
 * The field written by updateManuOrderEntryStatus2 is treeentryentity.status, the entry's status
 * as the plan operations set it (the value comes from the caller; unrelease passes "D").
 */
public class CheckManuOrderUtil {

    public static final String CHECK_TASK_STATUS = "checkTaskStatus";
    public static final String CHECK_BIZ_STATUS = "checkBizStatus";

    /** The order entry field that updateManuOrderEntryStatus2 writes. */
    public static final String ENTRY_STATUS_FIELD = "status";

    private static final Map<String, String> BLOCKING_TASK_STATUS = new HashMap<>();
    private static final Map<String, String> BLOCKING_BIZ_STATUS = new HashMap<>();

    static {
        BLOCKING_TASK_STATUS.put("C", ResManager.loadKDString("完工", "CheckManuOrderUtil_0", "mmc-sfc-common"));
        BLOCKING_TASK_STATUS.put("D", ResManager.loadKDString("关闭", "CheckManuOrderUtil_1", "mmc-sfc-common"));
        BLOCKING_BIZ_STATUS.put("B", ResManager.loadKDString("完结", "CheckManuOrderUtil_2", "mmc-sfc-common"));
        BLOCKING_BIZ_STATUS.put("C", ResManager.loadKDString("关闭", "CheckManuOrderUtil_3", "mmc-sfc-common"));
    }

    /**
     * Empty when the order entry allows the action on the plan; otherwise a message naming the
     * plan, the action and the order. checkType "checkTaskStatus" reads the entry's task status,
     * "checkBizStatus" its business status; any other type checks nothing. A null orderEntryData
     * (the entry was not found) gives a message too. orderKind names the kind of order in the
     * message (e.g. 生产); a blank action reads as 操作.
     */
    public static StringBuffer checkManuOrderEntryStatus(String checkType, String billno, String action,
                                                         Map<String, Object> orderEntryData, String orderKind) {
        StringBuffer error = new StringBuffer();
        String actionText = action == null || action.trim().isEmpty()
                ? ResManager.loadKDString("操作", "CheckManuOrderUtil_4", "mmc-sfc-common") : action;
        String kind = orderKind == null ? "" : orderKind;
        if (orderEntryData == null) {
            error.append(String.format(ResManager.loadKDString("工序计划“%1$s”不能%2$s：对应的%3$s工单分录不存在。",
                    "CheckManuOrderUtil_5", "mmc-sfc-common"), billno, actionText, kind));
            return error;
        }
        String orderBillno = orderEntryData.get(QueryOrderUtil.ORDER_BILLNO) == null ? ""
                : orderEntryData.get(QueryOrderUtil.ORDER_BILLNO).toString();
        if (CHECK_TASK_STATUS.equals(checkType)) {
            String statusName = BLOCKING_TASK_STATUS.get(text(orderEntryData.get(QueryOrderUtil.ORDER_ENTRY_TASKSTATUS)));
            if (statusName != null) {
                error.append(String.format(ResManager.loadKDString("工序计划“%1$s”不能%2$s：%3$s工单“%4$s”分录的任务状态为“%5$s”。",
                        "CheckManuOrderUtil_6", "mmc-sfc-common"), billno, actionText, kind, orderBillno, statusName));
            }
        } else if (CHECK_BIZ_STATUS.equals(checkType)) {
            String statusName = BLOCKING_BIZ_STATUS.get(text(orderEntryData.get(QueryOrderUtil.ORDER_ENTRY_BIZSTATUS)));
            if (statusName != null) {
                error.append(String.format(ResManager.loadKDString("工序计划“%1$s”不能%2$s：%3$s工单“%4$s”分录的业务状态为“%5$s”。",
                        "CheckManuOrderUtil_7", "mmc-sfc-common"), billno, actionText, kind, orderBillno, statusName));
            }
        }
        return error;
    }

    /**
     * Writes status into treeentryentity.status of the given entries of the stored orders of
     * orderType (pom_mftorder, pom_mroorder or prop_mftorder) and saves those orders. When
     * fromStatus is not blank only entries in that status change. opKey names the plan operation
     * that caused the change (e.g. row_unrelease) and is only logged by the platform. With no entry
     * ids given, the entries are those the plans reference through mftentryseq.
     */
    public static void updateManuOrderEntryStatus2(String orderType, String fromStatus, String status, String opKey,
                                                   Set<Object> entryIds, DynamicObject[] plans) {
        // ids as text for comparing with the entries' keys; filterIds as given for the query
        Set<String> ids = new HashSet<>(16);
        List<Object> filterIds = new ArrayList<>(16);
        if (entryIds != null) {
            for (Object entryId : entryIds) {
                addId(ids, filterIds, entryId);
            }
        }
        if (ids.isEmpty() && plans != null) {
            for (DynamicObject plan : plans) {
                if (plan != null) {
                    addId(ids, filterIds, plan.get("mftentryseq"));
                }
            }
        }
        if (ids.isEmpty() || orderType == null || orderType.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderType,
                "id,billno,treeentryentity.id,treeentryentity." + ENTRY_STATUS_FIELD,
                new QFilter[]{new QFilter("treeentryentity.id", "in", filterIds)});
        if (orders == null || orders.length == 0) {
            return;
        }
        boolean checkFrom = fromStatus != null && !fromStatus.trim().isEmpty();
        for (DynamicObject order : orders) {
            DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entries) {
                if (!ids.contains(QueryOrderUtil.idText(entry.getPkValue()))) {
                    continue;
                }
                if (checkFrom && !fromStatus.equals(entry.getString(ENTRY_STATUS_FIELD))) {
                    continue;
                }
                entry.set(ENTRY_STATUS_FIELD, status);
            }
        }
        SaveServiceHelper.save(orders);
    }

    private static void addId(Set<String> ids, List<Object> filterIds, Object id) {
        String text = QueryOrderUtil.idText(id);
        if (text != null && ids.add(text)) {
            filterIds.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
        }
    }


    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
