/*
 * Registers an eventual-consistency step whose execute does no work and always returns null.
 */
package kd.mmc.sfc.mservice.dtx;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

public class UpdateOrderBookDateServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return null;
    }
}
