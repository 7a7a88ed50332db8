// Stand-in for the platform's reference loader: refreshes references of the given bills from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    /** References in the stand-in are copies of the referenced data, already loaded. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object obj : dataEntities) {
            if (!(obj instanceof DynamicObject)) {
                throw new IllegalArgumentException("not a data entity: " + obj);
            }
        }
    }
}
