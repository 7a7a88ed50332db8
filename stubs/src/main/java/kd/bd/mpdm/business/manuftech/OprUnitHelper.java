// Stand-in for the master-data app's operation-unit helper (kd.bd.mpdm, outside code): converts quantities between a plan's base unit and an operation's unit.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * The unit map, as getManftechMap builds it (kd.mmc.sfc.common.utils.QueryOrderUtil
 * .getManftechByEntryId fills its maps with the same keys):
 * <ul>
 * <li>"material": id (Long) of the plan's material,</li>
 * <li>"baseunit": id (Long) of the plan's base unit,</li>
 * <li>"oprunit": id (Long) of the operation row's unit.</li>
 * </ul>
 * A conversion is a stored row of the material from one unit to the other
 * (BaseDataServiceHelper.getMUConv): qty * numerator / denominator. The same unit, a missing key
 * or no conversion row gives the quantity unchanged.
 */
public class OprUnitHelper {

    public static final String MATERIAL = "material";
    public static final String BASEUNIT = "baseunit";
    public static final String OPRUNIT = "oprunit";

    /** Scale of a converted quantity before trailing zeros are dropped. */
    private static final int SCALE = 10;

    public static Map<String, Object> getManftechMap(DynamicObject plan, DynamicObject oprRow) {
        Map<String, Object> map = new HashMap<>(4);
        map.put(MATERIAL, plan == null ? null : idOf(plan.get("material")));
        map.put(BASEUNIT, plan == null ? null : idOf(plan.get("baseunit")));
        map.put(OPRUNIT, oprRow == null ? null : idOf(oprRow.get("oprunit")));
        return map;
    }

    /** A quantity in the plan's base unit, in the operation unit. */
    public static BigDecimal getOprQty(Map<String, Object> map, BigDecimal baseQty) {
        if (map == null) {
            return baseQty;
        }
        return convert(idOf(map.get(MATERIAL)), idOf(map.get(BASEUNIT)), idOf(map.get(OPRUNIT)), baseQty);
    }

    /** A quantity in the operation unit, in the plan's base unit. */
    public static BigDecimal getBaseQty(Map<String, Object> map, BigDecimal oprQty) {
        if (map == null) {
            return oprQty;
        }
        return convert(idOf(map.get(MATERIAL)), idOf(map.get(OPRUNIT)), idOf(map.get(BASEUNIT)), oprQty);
    }

    private static BigDecimal convert(Long materialId, Long fromUnitId, Long toUnitId, BigDecimal qty) {
        if (qty == null || materialId == null || fromUnitId == null || toUnitId == null
                || fromUnitId.equals(toUnitId)) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, fromUnitId, toUnitId);
        if (conv == null) {
            return qty;
        }
        BigDecimal numerator = conv.getBigDecimal("numerator");
        BigDecimal denominator = conv.getBigDecimal("denominator");
        if (numerator.signum() == 0 || denominator.signum() == 0) {
            return qty;
        }
        BigDecimal result = qty.multiply(numerator).divide(denominator, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /** The id of a reference, or a number (or numeric text) as a Long; null when empty or 0. */
    private static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        long id = 0L;
        if (value instanceof Number) {
            id = ((Number) value).longValue();
        } else if (value != null && value.toString().trim().matches("-?\\d+")) {
            id = Long.parseLong(value.toString().trim());
        }
        return id == 0L ? null : id;
    }
}
