// Stand-in for the platform's transaction handle: the outermost required() handle puts the in-memory
// store back as it was when it was opened, if marked for rollback.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (snapshot != null) {
            TX.closeOutermost();
            if (rollback) {
                DataStore.restore(snapshot);
            }
        }
    }
}
