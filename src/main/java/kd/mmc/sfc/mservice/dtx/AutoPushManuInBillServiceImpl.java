/*
 * Pushes qualifying out-entries of transfer bills from sfc_protransferbill into inbound bills and
 * saves them, as an eventual-consistency step. execute reloads the bills, builds a map of the
 * manftech records by id through ProtransferBillUtil.getManftechs, and runs outside any
 * surrounding transaction. autoPushMftManuInBill looks up each out-entry's process plan in that
 * map, keeps entries that meet the warehousing conditions, and sends all of them in a single
 * conversion call. A failed conversion ends the step quietly; only a successful one is saved.
 */
package kd.mmc.sfc.mservice.dtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.consts.ProtransferBillConsts;
import kd.bd.mpdm.common.dtx.KDTXUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.sfc.business.manuftech.PushMftManuInBillUtils;
import kd.mmc.sfc.common.utils.ProtransferBillUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 流转卡自动下推入库单
 */
public class AutoPushManuInBillServiceImpl extends EventualConsistencyService {

    @Override
	public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            // manftechIds is read as passed; the map built from it is expected to hold every
            // outprocessplan that the bills' out-entries reference.
            Set<Object> manftechIds = (Set<Object>) commonParam.get("manftechIds");
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                try (TXHandle h = TX.notSupported()) {
                    DynamicObject[] transferBills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                    Map<Object,DynamicObject> manftechs = ProtransferBillUtil.getManftechs(manftechIds);
                    this.autoPushMftManuInBill(transferBills,manftechs);
                } catch (KDBizException e) {
                    // Business exceptions are rethrown with a flag; other exceptions propagate
                    // unchanged.
                    KDTXUtils.throwExceptionWithFlag(e);
                }
            }
        }
        return null;
	}
    
    /**
     * 流转卡下推入库单
     */
    public void autoPushMftManuInBill(DynamicObject[] bills,Map<Object,DynamicObject> manftechs) {
    	// The push arguments are built once, so rows from all bills go into one conversion.
    	PushArgs pushArgs = PushMftManuInBillUtils.buildPushArgs("sfc_protransferbill");
        List<ListSelectedRow> needPushRows = new ArrayList<>();
        for(DynamicObject dynamicObject:bills){
        	// 筛选出所有分录满足仓存计划点、出转交、转序、启用自动入库的工序，下推生成入库单
        	DynamicObjectCollection outEntryEntity = dynamicObject.getDynamicObjectCollection("outentryentity");
        	for(DynamicObject entry : outEntryEntity){
        		if(entry.getDynamicObject("outprocessplan")!=null){
        			// Precondition: manftechs is keyed by the plan's primary key and holds an
        			// entry for it, since the result is used directly.
        			DynamicObject manftech = manftechs.get(entry.getDynamicObject("outprocessplan").getPkValue());
        			DynamicObject transactionType = manftech.getDynamicObject("transactiontype");
        			// biztype is compared as the string "1", and the transfer type must be one of
        			// ProtransferBillConsts.OUT_TRANSFERTYPE.
        			if(transactionType!=null && transactionType.getBoolean("isautowarehouse") && entry.getBoolean("warehousepoint")
        					&& "1".equals(entry.getString("biztype")) && ProtransferBillConsts.OUT_TRANSFERTYPE.contains(entry.getString("transfertype"))){
        				// Each row names the bill by its key and the single out-entry by its key,
        				// so only the qualifying entries are converted, not the whole bill.
        				ListSelectedRow srcBill = new ListSelectedRow(dynamicObject.getPkValue());
        				srcBill.setEntryEntityKey("outentryentity");
        				srcBill.setEntryPrimaryKeyValue(entry.getPkValue());
        				needPushRows.add(srcBill);	
        			}
        		}
        	}
        }
        if(CollectionUtils.isNotEmpty(needPushRows)){
        	pushArgs.setSelectedRows(needPushRows);
        	ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        	// A failed push returns without saving and without raising an error.
        	if(!pushResult.isSuccess()) return;
        	PushMftManuInBillUtils.saveMftManuInBill(pushResult);
        }
    }

}
