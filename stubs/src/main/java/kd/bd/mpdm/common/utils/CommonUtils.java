// Stand-in for the master-data app's common helpers (kd.bd.mpdm, outside code): copying one property between data entities.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonUtils {

    /**
     * Sets target's property targetName to source's property sourceName, only when the source
     * has that property; otherwise the target is left as it is.
     */
    public static void copyPropValue(DynamicObject target, DynamicObject source, String targetName, String sourceName) {
        if (target == null || source == null || !source.containsProperty(sourceName)) {
            return;
        }
        target.set(targetName, source.get(sourceName));
    }
}
