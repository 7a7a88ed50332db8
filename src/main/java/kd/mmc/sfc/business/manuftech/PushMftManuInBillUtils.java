/*
 * Pushing manufacturing inbound bills (im_mdc_mftmanuinbill) from shop-floor bills, such as the
 * transfer card, and saving them.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.List;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.OperationResultUtils;

/**
 * 下推生产入库单工具类
 */
public class PushMftManuInBillUtils {

    /** The manufacturing inbound bill (生产入库单). */
    public static final String MFT_MANUINBILL = "im_mdc_mftmanuinbill";

    /** Conversion rule sfc_protransferbill -> im_mdc_mftmanuinbill, one bill per card, a row per selected out-entry. */
    public static final String MFT_MANUINBILL_RULE_ID = "1000000000000000002";

    /** Push arguments from sourceEntity to the manufacturing inbound bill; the caller adds the rows. */
    public static PushArgs buildPushArgs(String sourceEntity) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(MFT_MANUINBILL);
        pushArgs.setRuleId(MFT_MANUINBILL_RULE_ID);
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setBuildConvReport(true);
        return pushArgs;
    }

    /**
     * Saves the inbound bills of a successful push through the save operation. A failed save
     * throws KDBizException with the error details.
     */
    public static void saveMftManuInBill(ConvertOperationResult result) {
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                EntityMetadataCache.getDataEntityType(MFT_MANUINBILL));
        if (targets == null || targets.isEmpty()) {
            return;
        }
        OperationResult saveResult = SaveServiceHelper.saveOperate(MFT_MANUINBILL,
                targets.toArray(new DynamicObject[0]), OperationResultUtils.createOperateOption());
        if (!saveResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("生产入库单保存失败，失败原因：%1$s",
                    "PushMftManuInBillUtils_0", "mmc-sfc-business"), OrderOpUtils.getErrDetail(saveResult)));
        }
    }
}
