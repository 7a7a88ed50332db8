/*
 * Turns process-route bills (sfc_manftech) into process report bills (sfc_processreportbill)
 * through a conversion push, then saves, submits and audits those bills. The array overload is the
 * strict path: it takes every route operation entry, stamps one quantity and quality result, and
 * throws at the first failing stage. The map overload is the batch path for outsourced receipt
 * rows: it pushes one operation entry per row, derives the reported quantity from the route's
 * remaining quantity, and collects per-row errors. Both paths fill each report sub-entry's actual
 * quantity with runFormula and share the same operate options for save, submit and audit.
 */
package kd.mmc.sfc.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.mservice.api.ManuftechAutoPushProcessReportBillService;
import kd.mmc.sfc.mservice.ext.ManuftechAutoPushProgressReportStatusExt;
import kd.mmc.sfc.mservice.ext.impl.ManuftechAutoPushProgressReportStatusExtImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManuftechAutoPushProcessReportBillServiceImpl implements ManuftechAutoPushProcessReportBillService {
    /**
     * Logs the outcome of formula runs: errors when the engine throws, and the computed value on
     * the batch path.
     */
    private static final Log logger = LogFactory.getLog(ManuftechAutoPushProcessReportBillServiceImpl.class);
    @Override
    public List<String> autoPushAndSubmit(DynamicObject[] dataArray, Object pkValue, String qualityStatus, BigDecimal qty) {
        // Nothing is ever added here, so callers always get an empty list; failures surface only
        // as exceptions.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < dataArray.length; i++) {
            DynamicObject obj = dataArray[i];
            // Reloads the route by its primary key so the operation entries come from stored data
            // rather than whatever the caller's object holds.
            obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "sfc_manftech");
            DynamicObjectCollection billentry = obj.getDynamicObjectCollection("oprentryentity");
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("sfc_manftech");
            pushArgs.setTargetEntityNumber("sfc_processreportbill");
            // Permission checking of the target bill is switched on for the push; the same is set
            // on the batch path.
            pushArgs.setHasRight(true);//校验目标单据权限
            pushArgs.setAppId("sfc");
            pushArgs.setRuleId("1013129419369576448");
            // 生成单据转换报告
            pushArgs.setBuildConvReport(true);
            int size = billentry.size();
            List<ListSelectedRow> selectedRows = new ArrayList<>(size);
            // Every operation entry of the route becomes a selected row, so the push covers the
            // whole route and not a chosen subset.
            for (int j = 0; j < size; j++) {
                ListSelectedRow srcBill = new ListSelectedRow(obj.getPkValue());
                srcBill.setEntryEntityKey("oprentryentity");
                srcBill.setEntryPrimaryKeyValue(billentry.get(j).getPkValue());
                selectedRows.add(srcBill);
                pushArgs.setSelectedRows(selectedRows);
            }
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                // The overall push message comes first, followed by the fail message of each
                // source bill report that did not succeed, joined with no separator.
                StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        errMessage.append(billReport.getFailMessage());
                    }
                }
                throw new KDBizException(String.format(ResManager.loadKDString("下推失败，失败原因：%1$s", "ManuftechAutoPushProcessReportBillServiceImpl_6", "mmc-sfc-mservice", new Object[0]), errMessage));
            }
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            for (DynamicObject dynamicObject : targetBillObjs) {
                DynamicObjectCollection targetBillEntryCol = dynamicObject.getDynamicObjectCollection("sumentry");
                for (DynamicObject targetBillEntry : targetBillEntryCol) {
                    // Every summary entry of every generated bill gets the same completed quantity
                    // and source entry id, whatever operation it came from.
                    targetBillEntry.set("completqty", qty);
                    targetBillEntry.set("manuinbillentryid", pkValue);
                    DynamicObjectCollection dynamicObjectCollection = targetBillEntry.getDynamicObjectCollection("repsubentryentity");
                    for (DynamicObject object : dynamicObjectCollection) {
                        // 计算公式
                        Object formula = this.runFormula(object);
                        if (formula instanceof BigDecimal) {
                            object.set("repactualqty", formula);
                        }
                    }
                    // "A" or "B" sets only the qualified quantity to qty; "D" zeroes qualified,
                    // work-waste and rework and books qty as scrap; any other status leaves these
                    // fields untouched.
                    if ("A".equals(qualityStatus) || "B".equals(qualityStatus)) {
                        // 合格数
                        targetBillEntry.set("qualifyqty", qty);
                    } else if ("D".equals(qualityStatus)) {
                        // 合格数
                        targetBillEntry.set("qualifyqty", 0);
                        // 工废数
                        targetBillEntry.set("workwasteqty", 0);
                        // 返工数
                        targetBillEntry.set("reworkqty", 0);
                        // 报废数
                        targetBillEntry.set("scrapqty", qty);
                    }

                }
            }
            // Each stage throws on failure, so once an exception is raised no later route in the
            // array is pushed.
            OperateOption saveOption = createOperateOption();
            OperationResult saveResult = SaveServiceHelper.saveOperate("sfc_processreportbill", targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), saveOption);
            if (!saveResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败，失败原因：%1$s", "ManuftechAutoPushProcessReportBillServiceImpl_1", "mmc-sfc-mservice"), OrderOpUtils.getErrDetail(saveResult)));
            }
            //提交
            OperationResult submitResult = operate("submit", "sfc_processreportbill", saveResult.getSuccessPkIds().toArray());
            if (!submitResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("提交失败，失败原因：%1$s", "ManuftechAutoPushProcessReportBillServiceImpl_2", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(submitResult)));
            }
            //审核
            OperationResult auditResult = operate("audit", "sfc_processreportbill", saveResult.getSuccessPkIds().toArray());
            if (!auditResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("审核失败，失败原因：%1$s", "ManuftechAutoPushProcessReportBillServiceImpl_3", "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(auditResult)));
            }
        }
        return result;
    }

    /**
     * Runs one named operation on the given ids with the shared options from createOperateOption,
     * so submit and audit behave the same on both paths.
     */
    private OperationResult operate(String opKey, String entity, Object[] ids) {
        OperateOption operateOption = createOperateOption();
        return OperationServiceHelper.executeOperate(opKey, entity, ids, operateOption);
    }

    /**
     * A fresh option object per call: warnings and interaction are ignored, strict validation is
     * off, the right flag is set, validation is ignored, WF is "false" and auditgeneratereport is
     * "true".
     */
    private OperateOption createOperateOption() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(false));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("auditgeneratereport", "true");
        return operateOption;
    }

    /**
     * Evaluates the sub-entry's linked standard formula and returns its raw result; it returns
     * null when no formula is linked, when the formula text is blank, or when the engine throws.
     */
    private Object runFormula(DynamicObject repentry) {
        Object result = null;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        if (actstandardformula != null) {
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return null;
            }
            Map<String, Object> varValues = new HashMap<>();
            // 克隆汇报单，只保留当前分录，作为公式变量
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            // The summary entry and the whole report are cloned, not edited, so trimming them to
            // the current rows never changes the bill that will be saved.
            DynamicObject sumentry = (DynamicObject) OrmUtils.clone((DynamicObject) repentry.getParent(), false, true);
            repentrys.add((DynamicObject) OrmUtils.clone(repentry, false, true));
            sumentry.set("repsubentryentity", repentrys);
            // The report is the parent of the summary entry; its clone keeps a single summary
            // entry holding a single sub-entry, so the formula sees only this one row.
            DynamicObject cloneProcessReport = (DynamicObject) OrmUtils.clone((IDataEntityBase) ((DynamicObject) repentry.getParent()).getParent(), false, true);
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            dynamicObjectCollection.clear();
            dynamicObjectCollection.add(sumentry);
            varValues.put("sfc_processreportbill", cloneProcessReport);
            try {
                // The custom function set is registered before every run, right before the formula
                // is evaluated.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
                result = FormulaEngine.runFormula(formulaStr, varValues);
            } catch (RunFormulaException exp) {
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
            }
        }
        return result;
    }
    @Override
    public void autoPushAndSubmit(List<Map<String, Object>> data) throws KDBizException {
        // Rows without an operation entry id are left out of the lookup; the lookup returns route
        // data keyed by that entry id.
        Set<Long> oprEntryIds = data.stream().filter(x -> x.get("oprentryid") != null)
                .map(x -> (Long) x.get("oprentryid")).collect(Collectors.toSet());
        Map<Long,Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(oprEntryIds);
        List<DynamicObject> report  = new ArrayList<>(10);
        // Overwritten on each row, so after the loop it holds the num of the last row; it feeds
        // only the summary count below.
        String num = "";
        // Maps a report bill's primary key to the receipt billno, seq and report billno;
        // getErrDetail uses it to translate operation errors back to receipt rows.
        Map<Long,Map<String, Object>> entryMapping = new HashMap<>();
        StringJoiner stringJoiner = new StringJoiner("\n");
        for (int i = 0; i < data.size(); i++) {
            Map<String, Object> map = data.get(i);
            num = String.valueOf(map.get("num"));
            List<ListSelectedRow> selectedRows = new ArrayList<>(10);
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("sfc_manftech");
            pushArgs.setHasRight(true);// 校验目标单据权限
            pushArgs.setAppId("sfc");
            // Rows whose base quantity is zero or negative are skipped entirely and never reach
            // the push.
            if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("baseqty")) < 0) {
                pushArgs.setTargetEntityNumber("sfc_processreportbill");
                pushArgs.setRuleId("961510294473985024");
            } else {
                continue;
            }
            ListSelectedRow srcBill = new ListSelectedRow(map.get("techid"));
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(map.get("oprentryid"));
            selectedRows.add(srcBill);
            pushArgs.setSelectedRows(selectedRows);
            // 生成单据转换报告
            pushArgs.setBuildConvReport(true);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder();
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        errMessage.append(billReport.getFailMessage());
                    }
                }
                // The push failure is recorded with the receipt's bill number and its seq, read
                // through convertToInt, and processing moves on to the next row.
                stringJoiner.add( String.format(ResManager.loadKDString("工序委外接收单“%1$s”第%2$d行分录生成工序汇报失败，%3$s", "ManuftechAutoPushProcessReportBillServiceImpl_5","mmc-sfc-mservice"),map.get("billno"),convertToInt(map.get("seq")),errMessage));
                continue;
            }
            if ("sfc_processreportbill".equals(pushArgs.getTargetEntityNumber())) {
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
                List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                for (DynamicObject dynamicObject : targetBillObjs) {
                    DynamicObjectCollection targetBillEntryCol = dynamicObject.getDynamicObjectCollection("sumentry");
                    for (DynamicObject targetBillEntry : targetBillEntryCol) {
                        HashMap<String,Object> rowInfo = new HashMap<>();
                        Map<String, Object> oprEntryMap = manftechByEntryId.get(targetBillEntry.getLong("oprentryid"));
                        // 工序累计委外基本单位数量
                        BigDecimal totaloproutorderbaseqty = (BigDecimal)oprEntryMap.get("oprentryentity.totaloproutorderbaseqty");
                        // 工序已汇报基本单位数量
                        BigDecimal oprtotalreportbaseqty = (BigDecimal)oprEntryMap.get("oprentryentity.oprtotalreportbaseqty");
                        // Remaining reportable quantity is the operation's total outsourced base
                        // quantity minus its already reported base quantity.
                        BigDecimal remainBaseQty = totaloproutorderbaseqty.subtract(oprtotalreportbaseqty);
                        // 剩余可汇报数量与接收基本数量比较，取小值
                        BigDecimal baseQty = (BigDecimal) map.get("baseqty");
                        // Takes the smaller value: with 100 outsourced and 60 reported, 40 remain,
                        // so a receipt of 50 reports 40 and a receipt of 30 reports 30.
                        BigDecimal result = remainBaseQty.compareTo(baseQty) >0 ? baseQty:remainBaseQty;
                        targetBillEntry.set("completbaseqty", result);
                        // The operation-unit quantity is derived from the base quantity by
                        // OprUnitHelper using the route entry's data.
                        targetBillEntry.set("completqty", OprUnitHelper.getOprQty(oprEntryMap, result));
                        // 来源委外入库单产品分录id
                        targetBillEntry.set("manuinbillentryid", map.get("entryid").toString());
                        BigDecimal completqty = targetBillEntry.getBigDecimal("completqty");
                        boolean firstinspection = targetBillEntry.getBoolean("firstinspection");
                        String inspectiontype = targetBillEntry.getString("inspectiontype");

                        // The qualified quantities are filled only when the completed quantity is
                        // nonzero, the entry is not marked firstinspection, and inspectiontype
                        // equals "1011"; otherwise they stay as pushed.
                        if (completqty.compareTo(BigDecimal.ZERO) != 0 && !firstinspection && Objects.equals(inspectiontype, "1011") ) {
                            targetBillEntry.set("qualifybaseqty", result);
                            // 合格数
                            targetBillEntry.set("qualifyqty", OprUnitHelper.getOprQty(oprEntryMap, result));
                        }
                        targetBillEntry.set("autosrcbilltype","im_mdc_omcmplinbil_opm");
                        // 记录来源单据及分录
                        targetBillEntry.set("processid",map.get("billid").toString());
                        targetBillEntry.set("processentryid",map.get("entryid").toString());
                        rowInfo.put("billno",map.get("billno"));
                        rowInfo.put("seq",map.get("seq"));
                        rowInfo.put("reportbillno",dynamicObject.getString("billno"));
                        // Keyed by the report bill, so if a bill holds several summary entries,
                        // the last entry's receipt row wins.
                        entryMapping.put((Long) dynamicObject.getPkValue(),rowInfo);
                        DynamicObjectCollection dynamicObjectCollection = targetBillEntry.getDynamicObjectCollection("repsubentryentity");
                        for (DynamicObject object : dynamicObjectCollection) {
                            // 计算公式
                            Object formula = this.runFormula(object);
                            if (formula instanceof BigDecimal) {
                                logger.info("公式计算的结果" + ((BigDecimal) formula).toEngineeringString());
                                object.set("repactualqty", formula);
                            }
                        }

                    }
                }
                report.addAll(targetBillObjs);
            }
        }
        ManuftechAutoPushProgressReportStatusExt defaultPlugin = new ManuftechAutoPushProgressReportStatusExtImpl();
        PluginProxy<ManuftechAutoPushProgressReportStatusExt> statusExt =
                PluginProxy.create(defaultPlugin, ManuftechAutoPushProgressReportStatusExt.class, "OPM_MANUFTECH_AUTOPUSHPROGRESSREPORTSTATUS_EXT", null);
        // The status is the last value in the extension's returned list; an empty list keeps the
        // default "C".
        List<String> strings = statusExt.callReplaceIfPresent(ext -> ext.setStatus());
        AtomicReference<String> status = new AtomicReference<>("C");
        strings.forEach(t -> status.set(t));
        OperationResult operationResult = null;
        if (!report.isEmpty()) {
            // Only the last stage's result is returned, so successNum counts bills that passed the
            // deepest stage reached.
            operationResult = auditReport(status.get(), report, stringJoiner, entryMapping);
        }
        int successNum = operationResult == null ? 0 : operationResult.getSuccessPkIds().size();
        StringBuilder stringBuilder = new StringBuilder();
        // When every input row produced a bill that cleared the last stage, the method returns
        // with no message.
        if (data.size() == successNum) {
            return;
        }
        if (StringUtils.isNotEmpty(num)) {
            // Uses the last row's num as the total; the difference from successNum is the failure
            // count shown in the summary.
            int failNum = Integer.parseInt(num) - successNum;
            stringBuilder.append(String.format(ResManager.loadKDString("共%1$s条单据，批量生成汇报单成功%2$s条，失败%3$s条。", "ManuftechAutoPushProcessReportBillServiceImpl_7","mmc-sfc-mservice"),num,successNum,failNum));
            stringBuilder.append("\n");
        }
        if (stringJoiner.length() != 0) {
            stringBuilder.append(stringJoiner);
            // The exception carries only the collected per-row messages, joined by newlines.
            throw new KDBizException(stringJoiner.toString());
        }

    }

    /**
     * Runs the stages cumulatively by comparing strings: "A" or higher saves, "B" or higher also
     * submits, "C" or higher also audits. With "B", bills are saved and submitted but not audited.
     * Each stage acts only on the ids that passed the one before.
     */
    private OperationResult auditReport(String auditStatus,List<DynamicObject> report,StringJoiner stringJoiner,Map<Long, Map<String, Object>> entryMapping) {
        OperateOption saveOption = createOperateOption();
        OperationResult operationResult = null;
        if (ObjectUtils.isEmpty(report)) {
            return operationResult;
        }
        // Errors from a stage are appended to the shared joiner and never thrown here; the caller
        // decides whether to throw.
        if ("A".compareTo(auditStatus) <= 0) {
            operationResult = SaveServiceHelper.saveOperate("sfc_processreportbill", report.toArray(new DynamicObject[report.size()]), saveOption);
            if (!operationResult.isSuccess()) {
                String msg = ResManager.loadKDString("保存", "ManuftechAutoPushProcessReportBillServiceImpl_8","mmc-sfc-mservice");
                String errDetail = this.getErrDetail(operationResult, entryMapping, msg);
                stringJoiner.add(errDetail);
            }
        }
        if ("B".compareTo(auditStatus) <= 0) {
            // If nothing was saved, or when the status is below "A" and save was skipped, the
            // method returns before submit; the same guard before audit stops after a submit with
            // no successes.
            if (operationResult == null || operationResult.getSuccessPkIds().isEmpty()) {
                return operationResult;
            }
            operationResult = operate("submit", "sfc_processreportbill", operationResult.getSuccessPkIds().toArray());
            if (!operationResult.isSuccess()) {
                String msg = ResManager.loadKDString("提交", "ManuftechAutoPushProcessReportBillServiceImpl_9","mmc-sfc-mservice");
                String errDetail = getErrDetail(operationResult, entryMapping, msg);
                stringJoiner.add(errDetail);
            }
        }
        if ("C".compareTo(auditStatus) <= 0) {
            if (operationResult == null || operationResult.getSuccessPkIds().isEmpty()) {
                return operationResult;
            }
            operationResult = operate("audit", "sfc_processreportbill", operationResult.getSuccessPkIds().toArray());
            if (!operationResult.isSuccess()) {
                String msg = ResManager.loadKDString("审核", "ManuftechAutoPushProcessReportBillServiceImpl_10","mmc-sfc-mservice");
                String errDetail = getErrDetail(operationResult, entryMapping, msg);
                stringJoiner.add(errDetail);
            }
        }
        return operationResult;
    }

    /**
     * Builds one line per error or validation info whose pk appears in entryMapping; infos for any
     * other pk are dropped.
     */
    private String getErrDetail(OperationResult optResult, Map<Long, Map<String, Object>> entryMapping, String msg) {
        StringJoiner stringJoiner = new StringJoiner("\n");
        String saveMsg = ResManager.loadKDString("保存", "ManuftechAutoPushProcessReportBillServiceImpl_8","mmc-sfc-mservice");
        String detailMsg = "";
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            Object pkValue = errInfo.getPkValue();
            if (entryMapping.containsKey(pkValue)) {
                Map<String, Object> rowInfo = entryMapping.get(pkValue);
                // A save failure gets its own template; submit and audit failures share a generic
                // one, and neither template includes the stage label.
                if (saveMsg.equals(msg)) {
                    detailMsg = String.format(ResManager.loadKDString("工序委外接收单“%1$s”第%2$d行分录生成工序汇报单保存失败，%3$s", "ManuftechAutoPushProcessReportBillServiceImpl_11","mmc-sfc-mservice"),rowInfo.get("billno"),convertToInt(rowInfo.get("seq")),errInfo.toString());
                } else {
                    detailMsg = String.format(ResManager.loadKDString("工序委外接收单“%1$s”第%2$d行分录，%3$s", "ManuftechAutoPushProcessReportBillServiceImpl_12","mmc-sfc-mservice"),rowInfo.get("billno"),convertToInt(rowInfo.get("seq")),errInfo.toString());
                }
                stringJoiner.add(detailMsg);
            }
        }
        return stringJoiner.toString();
    }

    /**
     * Only String values are parsed: "3" gives 3, while an Integer 3 or null gives 0; a
     * non-numeric string throws NumberFormatException.
     */
    private int convertToInt(Object seq) {
        int res = 0;
        if (seq instanceof String){
            res = Integer.parseInt((String) seq);
        }
       return res;
    }

}
