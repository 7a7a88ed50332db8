// Stand-in for the platform's reference loader: the stand-in's references are copies of the
// referenced data, already loaded, so there is nothing left to load.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
