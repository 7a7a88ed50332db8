/*
 * Extension point that picks one value of a mapped property when several inbound rows feed one
 * outsourcing purchase order line.
 */
package kd.mmc.sfc.mservice.ext;

import java.util.List;
import java.util.Map;

/**
 * 入库单审核自动生成委外采购订单的取值扩展
 */
public interface MftInBillAuditAutoPushPurOrderSelectPropertiesExt {

    /** The value of property to use for the line, chosen among the rows; null for none. */
    Object selectProperties(String property, List<Map<String, Object>> rows);
}
