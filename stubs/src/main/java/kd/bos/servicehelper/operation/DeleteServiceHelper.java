// Stand-in for the platform's delete service: removes matching bills from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : DataStore.find(entity, filters)) {
            if (DataStore.remove(entity, bill.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
