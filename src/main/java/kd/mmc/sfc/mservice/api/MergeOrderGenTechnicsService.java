/*
 * Service contract for merging the process plans of merged production orders.
 * MergeOrderGenTechnicsServiceImpl is the implementation.
 */
package kd.mmc.sfc.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 工单合并生成工序计划服务
 */
public interface MergeOrderGenTechnicsService {

    /** One request per map: mergedOrderid, targetEntryid, srcOrderIds and idNoMapping. */
    void genManuftech(List<Map<String, Object>> params);
}
