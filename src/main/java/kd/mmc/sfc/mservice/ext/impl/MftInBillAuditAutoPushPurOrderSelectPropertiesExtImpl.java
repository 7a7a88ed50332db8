/*
 * Default value picker: the first row that has a value for the property wins.
 */
package kd.mmc.sfc.mservice.ext.impl;

import java.util.List;
import java.util.Map;

import kd.mmc.sfc.mservice.ext.MftInBillAuditAutoPushPurOrderSelectPropertiesExt;

public class MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl implements MftInBillAuditAutoPushPurOrderSelectPropertiesExt {

    /** The first non-null value of the property among the rows, or null. */
    @Override
    public Object selectProperties(String property, List<Map<String, Object>> rows) {
        if (rows == null) {
            return null;
        }
        for (Map<String, Object> row : rows) {
            if (row != null && row.get(property) != null) {
                return row.get(property);
            }
        }
        return null;
    }
}
