// Stand-in for the master-data app's default plan-check extension (kd.bd.mpdm, outside code): no switch set, so every check runs.
package kd.bd.mpdm.business.ext.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.ext.MftOrderTechCreateBillServiceExt;

public class MftOrderTechCreateBillServiceImpl implements MftOrderTechCreateBillServiceExt {

    @Override
    public Map<String, Boolean> manuInBillVal() {
        return new HashMap<>();
    }
}
