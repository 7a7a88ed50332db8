// Stand-in for the master-data app's transfer-card constants (kd.bd.mpdm, outside code): the transfer types of an out-transfer.
package kd.bd.mpdm.common.consts;

import java.util.Set;

public class ProtransferBillConsts {

    /**
     * Transfer types (transfertype) of a transfer card's out-entry that hand the goods out of the
     * operation: "B" out-transfer (转出) and "C" out-transfer with handover (转出交接). "A" is the
     * in-transfer and is not listed.
     */
    public static final Set<String> OUT_TRANSFERTYPE = Set.of("B", "C");
}
