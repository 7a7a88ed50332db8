/*
 * Process plan helpers used by the eventual-consistency steps: pushing outsourced operations of
 * plans into the operation outsourcing application bill.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

/**
 * 工序计划工具类
 */
public class ManuftechUtil {

    /** The operation outsourcing application bill (工序委外申请单). */
    public static final String OM_APPLY_ENTITY = "sfc_omapplybill";

    /** Conversion rule sfc_manftech -> sfc_omapplybill, one row per selected operation. */
    public static final String OM_APPLY_RULE_ID = "1000000000000000001";

    /**
     * Pushes the rows of entryKey whose id is in entryIds, of the plans whose billstatus equals
     * status, into operation outsourcing application bills, which the push saves. Nothing is
     * pushed when no row qualifies. A failed push throws KDBizException with the failure texts.
     */
    public static void autoPushOmApply(DynamicObject[] plans, String status, String entryKey, Set<Object> entryIds) {
        if (plans == null || plans.length == 0 || entryIds == null || entryIds.isEmpty()) {
            return;
        }
        Set<String> wanted = new HashSet<>(entryIds.size());
        for (Object entryId : entryIds) {
            String text = QueryOrderUtil.idText(entryId);
            if (text != null) {
                wanted.add(text);
            }
        }
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        for (DynamicObject plan : plans) {
            if (plan == null || (status != null && !status.equals(plan.getString("billstatus")))) {
                continue;
            }
            for (DynamicObject row : plan.getDynamicObjectCollection(entryKey)) {
                if (wanted.contains(QueryOrderUtil.idText(row.getPkValue()))) {
                    ListSelectedRow selectedRow = new ListSelectedRow(plan.getPkValue());
                    selectedRow.setEntryEntityKey(entryKey);
                    selectedRow.setEntryPrimaryKeyValue(row.getPkValue());
                    selectedRows.add(selectedRow);
                }
            }
        }
        if (selectedRows.isEmpty()) {
            return;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber(OM_APPLY_ENTITY);
        pushArgs.setRuleId(OM_APPLY_RULE_ID);
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setBuildConvReport(true);
        pushArgs.setAutoSave(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess() && billReport.getFailMessage() != null) {
                    errMessage.append(billReport.getFailMessage());
                }
            }
            if (errMessage.length() < 1 && pushResult.getMessage() != null) {
                errMessage.append(pushResult.getMessage());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划下推工序委外申请单失败，失败原因：%1$s",
                    "ManuftechUtil_0", "mmc-sfc-common"), errMessage));
        }
    }
}
