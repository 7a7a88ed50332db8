// Stand-in for the platform's base data service: unit conversions are stored bills of entity
// "bd_muconv" (material, srcunit, desunit, numerator, denominator).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        for (DynamicObject conv : DataStore.find("bd_muconv", new QFilter[]{new QFilter("material", "=", materialId),
                new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)})) {
            return conv;
        }
        return null;
    }
}
