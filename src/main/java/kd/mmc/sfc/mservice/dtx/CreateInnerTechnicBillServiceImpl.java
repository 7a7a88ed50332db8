/*
 * Reloads the given orders outside any surrounding transaction and hands them, with the operation
 * string from the parameters, to MftOrderTechnicsCreateBillServiceImpl.createInnerTechnicsBill. It
 * does nothing when the param, ids or entityName is missing, and it always returns null.
 */
package kd.mmc.sfc.mservice.dtx;

import java.util.List;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.sfc.mservice.MftOrderTechnicsCreateBillServiceImpl;

/**
 * <p>
 * Desc:根据订单生成内部委外工序单据
 */
public class CreateInnerTechnicBillServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            // operation is not checked here and may be null; it is passed on unchanged.
            String operation = (String) commonParam.get("operation");
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                try (TXHandle h = TX.notSupported()) {
                    DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                    new MftOrderTechnicsCreateBillServiceImpl().createInnerTechnicsBill(orders, operation);
                } catch (KDBizException e) {
                    // Only KDBizException is rethrown with a flag; other exceptions propagate.
                    KDTXUtils.throwExceptionWithFlag(e);
                }
            }
        }
        return null;
    }
}
