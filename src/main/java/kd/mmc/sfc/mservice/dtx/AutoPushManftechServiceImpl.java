/*
 * Runs as an eventual-consistency step that reloads the given transfer bills and looks for ones
 * with an out-entry of business type SEQUENCE. For each such bill it collects the in-entries whose
 * in-process has machining type "1002", keeping both the in-process plan id and the in-process id.
 * The collected plans are loaded as sfc_manftech and passed, together with the process ids, to
 * ManuftechUtil.autoPushOmApply, so the push is limited to those processes.
 */
package kd.mmc.sfc.mservice.dtx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.ManuftechUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * Desc:流转卡存在变序分录时，转入工序中的委外工序自动下推工序委外申请单
 */
public class AutoPushManftechServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        // A null param, null ids or empty entityName makes the step a no-op that still returns
        // null.
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                // TX.notSupported suspends any surrounding transaction, so the load and the push
                // run outside it.
                try (TXHandle h = TX.notSupported()) {
                    DynamicObject[] transferBills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                    this.autoPushManftech(transferBills);
                } catch (KDBizException e) {
                    // Only KDBizException is rethrown through KDTXUtils with a flag; any other
                    // exception propagates as thrown.
                    KDTXUtils.throwExceptionWithFlag(e);
                }
            }
        }
        return null;
    }

    private void autoPushManftech(DynamicObject[] dynamicObjects) {
        // Sets drop duplicates, so a plan referenced by several bills or entries is loaded only
        // once.
        Set<Object> inIds = new HashSet<>(16);
        Set<Object> entryInIds = new HashSet<>(16);

        for (DynamicObject protransInfo : dynamicObjects) {
            // 是否存在变序的转出分录
            boolean isSequence = false;
            DynamicObjectCollection outentrys = protransInfo.getDynamicObjectCollection("outentryentity");
            // The loop does not stop at the first match; one SEQUENCE entry anywhere is enough to
            // mark the bill.
            for (DynamicObject outentry : outentrys) {
                if (ProtransferBiztypeEnum.SEQUENCE.getValue().equals(outentry.getString("biztype"))) {
                    isSequence = true;
                }
            }
            if (isSequence) {
                DynamicObjectCollection inentrys = protransInfo.getDynamicObjectCollection("inentryentity");
                // 是委外工序的,才下推生成委外申请单
                for (DynamicObject inentry : inentrys) {
                    String machiningType = inentry.getDynamicObject("inprocessid").getString("machiningtype");
                    if (StringUtils.equals("1002", machiningType)) {
                        inIds.add(inentry.getDynamicObject("inprocessplan").getPkValue());
                        entryInIds.add(inentry.getDynamicObject("inprocessid").getPkValue());
                    }
                }
            }
        }
        // Empty when no bill had a SEQUENCE entry or none of its in-entries matched, so nothing is
        // loaded or pushed.
        if (CollectionUtils.isEmpty(inIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(inIds.toArray(),
                EntityMetadataCache.getDataEntityType("sfc_manftech"));
        // entryInIds spans all bills, so every plan's push is filtered by the combined set of
        // process ids.
        ManuftechUtil.autoPushOmApply(bills, "C", "oprentryentity", entryInIds);
    }
}
