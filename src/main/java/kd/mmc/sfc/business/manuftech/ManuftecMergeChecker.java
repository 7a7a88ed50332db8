/*
 * Checks made before the process plans of merged production orders are merged.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

/**
 * 工单合并工序计划校验
 */
public class ManuftecMergeChecker {

    /**
     * Throws KDBizException naming the numbers (values of idNoMapping) of the orders (keys) that
     * no plan belongs to. A plan belongs to the order its manufactureorderid names; ids compare by
     * value, so Long 5 and "5" are the same order.
     */
    public static void checkManuftech(DynamicObject[] plans, Map<Object, String> idNoMapping) {
        if (idNoMapping == null || idNoMapping.isEmpty()) {
            return;
        }
        Set<String> orderIdsWithPlan = new HashSet<>(16);
        if (plans != null) {
            for (DynamicObject plan : plans) {
                if (plan != null) {
                    String orderId = QueryOrderUtil.idText(plan.get("manufactureorderid"));
                    if (orderId != null) {
                        orderIdsWithPlan.add(orderId);
                    }
                }
            }
        }
        StringJoiner missing = new StringJoiner("、");
        for (Map.Entry<Object, String> entry : idNoMapping.entrySet()) {
            if (!orderIdsWithPlan.contains(QueryOrderUtil.idText(entry.getKey()))) {
                missing.add(entry.getValue() == null ? String.valueOf(entry.getKey()) : entry.getValue());
            }
        }
        if (missing.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("生产工单“%1$s”没有工序计划，不能合并工序计划。",
                    "ManuftecMergeChecker_0", "mmc-sfc-business"), missing));
        }
    }
}
