/*
 * Creates or deletes outsourced process bills for orders, depending on the operation parameter, as
 * an eventual-consistency step. A "delete" operation is resolved from the idMapping and
 * billnoMapping carried in the parameters, without loading the orders. Any other operation reloads
 * the orders by ids and creates the bills. In both branches a non-null ErrorCode from
 * MftOrderTechnicsCreateBillServiceImpl is turned into a flagged exception, and the work runs
 * outside any surrounding transaction.
 */
package kd.mmc.sfc.mservice.dtx;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.sfc.mservice.MftOrderTechnicsCreateBillServiceImpl;

/**
 * <p>
 * Desc:根据订单生成工序委外单据，
 * 删除操作时删除对应的单据
 */
public class CreateMftTechnicBillServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            String operation = (String) commonParam.get("operation");
            List<Object> entryIds = (List<Object>) commonParam.get("entryIds");
            // entryIds only gates this branch and is not passed on; deletion works entirely from
            // the two mappings.
            if (entryIds != null && StringUtils.isNotEmpty(entityName) && StringUtils.equals("delete", operation)) {
                try (TXHandle h = TX.notSupported()) {
                    Map<Object, String> billnoMapping = (Map<Object, String>) commonParam.get("billnoMapping");
                    Map<Object, List<Object>> idMapping = (Map<Object, List<Object>>) commonParam.get("idMapping");
                    // A null ErrorCode means the deletion succeeded; otherwise its message is
                    // rethrown with a flag.
                    ErrorCode errorCode = new MftOrderTechnicsCreateBillServiceImpl().deleteMftOrderTechnicsBill(idMapping, billnoMapping, entityName, operation);
                    if (errorCode != null) {
                        KDTXUtils.throwExceptionWithFlag(errorCode.getMessage());
                    }
                } catch (KDBizException e) {
                    KDTXUtils.throwExceptionWithFlag(e);
                }
            }
            // The operation tests are opposites, so at most one branch runs; an operation that is
            // not "delete", including a missing one, takes the creation path.
            if (ids != null && StringUtils.isNotEmpty(entityName) && !StringUtils.equals("delete", operation)) {
                try (TXHandle h = TX.notSupported()) {
                    DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                    // Same rule as deletion: any returned ErrorCode aborts the step with its
                    // message.
                    ErrorCode errorCode = new MftOrderTechnicsCreateBillServiceImpl().createMftOrderTechnicsBill(orders, operation);
                    if (errorCode != null) {
                        KDTXUtils.throwExceptionWithFlag(errorCode.getMessage());
                    }
                } catch (KDBizException e) {
                    KDTXUtils.throwExceptionWithFlag(e);
                }
            }
        }
        return null;
    }
}
