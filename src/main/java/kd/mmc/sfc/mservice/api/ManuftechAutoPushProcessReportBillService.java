/*
 * Service contract for turning process plans into audited process report bills.
 * ManuftechAutoPushProcessReportBillServiceImpl is the implementation.
 */
package kd.mmc.sfc.mservice.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 工序计划自动生成工序汇报单服务
 */
public interface ManuftechAutoPushProcessReportBillService {

    /** Reports every operation of each plan with one quantity and quality result; throws on the first failure. */
    List<String> autoPushAndSubmit(DynamicObject[] dataArray, Object pkValue, String qualityStatus, BigDecimal qty);

    /** Reports one operation per outsourced receipt row; the per-row failures are thrown together. */
    void autoPushAndSubmit(List<Map<String, Object>> data) throws KDBizException;
}
