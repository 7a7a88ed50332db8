/*
 * Helpers of the transfer card (sfc_protransferbill) steps.
 */
package kd.mmc.sfc.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流转卡工具类
 */
public class ProtransferBillUtil {

    /**
     * The stored sfc_manftech plans of the given ids, keyed by each loaded plan's primary key.
     * Ids without a stored plan are left out; null or empty ids give an empty map.
     */
    public static Map<Object, DynamicObject> getManftechs(Set<Object> ids) {
        Map<Object, DynamicObject> manftechs = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return manftechs;
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("sfc_manftech"));
        for (DynamicObject plan : plans) {
            manftechs.put(plan.getPkValue(), plan);
        }
        return manftechs;
    }
}
