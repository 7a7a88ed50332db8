// Stand-in for the platform's transactions: required() opens one over the in-memory store,
// notSupported() runs outside it.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TX {
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static TXHandle required() {
        if (ACTIVE.get()) {
            return new TXHandle(null);
        }
        ACTIVE.set(Boolean.TRUE);
        return new TXHandle(DataStore.snapshot());
    }

    public static TXHandle notSupported() {
        return new TXHandle(null);
    }

    static void closeOutermost() {
        ACTIVE.set(Boolean.FALSE);
    }
}
