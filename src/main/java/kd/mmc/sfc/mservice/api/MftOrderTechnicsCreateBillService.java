/*
 * Service contract for generating and maintaining process plan bills from production orders and
 * their variants. MftOrderTechnicsCreateBillServiceImpl is the implementation.
 */
package kd.mmc.sfc.mservice.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;

/**
 * 工序计划生成服务
 */
public interface MftOrderTechnicsCreateBillService {

    /** Generates plans on order audit or removes them on order delete; null when all went well. */
    ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String operation);

    /** Deletes plans by order id -> order entry ids; billnoMapping gives the order numbers for messages. */
    ErrorCode deleteMftOrderTechnicsBill(Map<Object, List<Object>> idMapping, Map<Object, String> billnoMapping,
                                         String entityName, String operation);

    /** Refreshes the plan of one order entry from the entry's quantities and times. */
    List<String> updateMftOrderTechnicsBill(DynamicObject orderObj, DynamicObject orderEntryObj);

    /** The reasons why the order's plans cannot be refreshed; empty when they can. */
    List<String> checkMftOrderTechnicsBill(DynamicObject orderObj);

    /** An error text when the order has audited plans that block it, else null. */
    String checkManftechBill(DynamicObject obj);

    /** Submits and audits the sfc_manftech plans matching the filter. */
    void audittechnis(QFilter technisqfilter);

    /** Submits and audits the plans of the given entity matching the filter. */
    void audittechnis(QFilter technisqfilter, String entitynum);

    /** Releases one audited plan; the messages collected, empty on success. */
    List<String> autoDoRelease(DynamicObject technicsBill);

    /** Unreleases one audited plan; the messages collected, empty on success. */
    List<String> autoDoUnRelease(DynamicObject technicsBill);

    /** The unrelease checks alone, without running the operation. */
    List<String> autoDoUnReleaseVal(DynamicObject technicsBill);

    /** The unrelease effects alone, without the checks. */
    void autoDoUnReleaseOp(DynamicObject technicsBill);

    /** Builds plans for order entries that reference an operation of an existing plan. */
    void createInnerTechnicsBill(DynamicObject[] orders, String operation);

    /** Pushes outsourcing purchase orders from plan operations: order entry id -> base quantity. */
    void createOmPurOrderBill(Map<Long, BigDecimal> data);

    /** Pushes outsourcing purchase orders: order entry id -> inbound rows, with field mapping. */
    void createOmPurOrderBill(Map<Long, List<Map<String, Object>>> res, Map<String, String> propertiesMapping);
}
