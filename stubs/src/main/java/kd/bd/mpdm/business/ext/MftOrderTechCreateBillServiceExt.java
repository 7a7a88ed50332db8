// Stand-in for the master-data app's plan-check extension point (kd.bd.mpdm, outside code): switches for the release checks.
package kd.bd.mpdm.business.ext;

import java.util.Map;

/** Extension point: check name (MftOrderTechnicsCreateBillEnum.getName()) -> whether that check runs. */
public interface MftOrderTechCreateBillServiceExt {
    Map<String, Boolean> manuInBillVal();
}
