// Stand-in for the platform's unit conversion: through the material's stored conversion rows.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    /** The base quantity in unitId; equal units give it unchanged, no conversion appends to err. */
    public static BigDecimal calculateNewQty(BigDecimal baseQty, Long unitId, Long baseUnitId, Long materialId, StringBuilder err) {
        if (baseQty == null || QFilter.same(unitId, baseUnitId)) {
            return baseQty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, baseUnitId, unitId);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            err.append(String.format("物料（%s）没有从计量单位（%s）到（%s）的换算关系。", materialId, baseUnitId, unitId));
            return BigDecimal.ZERO;
        }
        return baseQty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64);
    }
}
