/*
 * Turns edited process plans into submitted sfc_xmanftech change bills. It pushes the stored plans
 * through a conversion rule, sets the reason and bill numbers, and then overwrites the generated
 * process and operation rows with the edited ones. Added rows are marked "A" and operation rows
 * that no longer exist are marked "C". The bills are submitted with an isFromChangeService flag,
 * then reloaded and saved with billstatus "C". A failed push or submit throws KDBizException, so
 * nothing after it runs. New operation rows in the edited plans that have no id get one assigned
 * in place.
 */
package kd.mmc.sfc.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.sfc.common.utils.OperationResultUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 工序计划变更单生成逻辑
 */
public class XManuftechChangeServiceImpl {
    public void manuftechChange(List<DynamicObject> modifiedManuftechs, String changeReason) {
        // Collectors.toMap throws IllegalStateException if two edited plans share an id. Only the
        // ids go to the push, so the change bills are built from stored data and the edits are
        // applied afterwards.
        Map<Long, DynamicObject> originIdModifyObj = modifiedManuftechs.stream().
                collect(Collectors.toMap(manuftech -> manuftech.getLong("id"), obj -> obj));

        // 基于工序计划A生成工序计划A'-1
        List<DynamicObject> xManuftechs = autoPush(originIdModifyObj.keySet());

        // 设置必要信息
        setNecessaryInfo(xManuftechs, changeReason);

        // 识别并替换
        recognizeAndReplace(xManuftechs, originIdModifyObj);

        // The isFromChangeService variable travels with the submit operation as its option.
        OperateOption operateOption = OperationResultUtils.createOperateOption();
        operateOption.setVariableValue("isFromChangeService", "true");

        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                "sfc_xmanftech", xManuftechs.toArray(new DynamicObject[xManuftechs.size()]), operateOption);

        // If submit fails, the error detail is built from the operation result, and the status
        // update below never runs.
        if (!submitResult.isSuccess()) {
            throw new KDBizException(OrderOpUtils.getErrDetail(submitResult));
        }

        // 将单据状态置为C
        List ids = xManuftechs.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The ids list is a raw List of primary keys. Only id and billstatus are loaded, so the
        // save below writes the status without reloading the rest of each bill.
        QFilter qFilter = new QFilter("id", "in", ids);

        DynamicObject[] xFinalObj = BusinessDataServiceHelper.load("sfc_xmanftech",
                "id,billstatus", new QFilter[]{qFilter});
        for (DynamicObject x : xFinalObj) {
            x.set("billstatus", "C");
        }
        SaveServiceHelper.save(xFinalObj);

    }

    /**
     * 识别已变更的工序计划A中的分录变化并写入变更单
     * @param xManuftechs
     * @param modifiedManuftechs 已变更的工序计划A
     */
    private void recognizeAndReplace(List<DynamicObject> xManuftechs, Map<Long,
            DynamicObject> modifiedManuftechs) {

        // Each change bill is paired with the edited plan whose id is on its first process row.
        // The pairs are then merged row by row.
        for (DynamicObject xManuftech : xManuftechs) {
            // 工序计划变更单A'-1中 td种子数据
            DynamicObjectCollection xProEntryEntity = xManuftech.getDynamicObjectCollection("proentryentity");
            DynamicObjectCollection xOprEntryEntity = xManuftech.getDynamicObjectCollection("oprentryentity");

            // 取出对应的变更后的工序计划
            long proManftechId =  xProEntryEntity.get(0).getDynamicObject("promanftechid").getLong("id");

            // id和原工序计划A的id相等
            Map<Long, DynamicObject> xProEntryProIdXObj = xProEntryEntity.stream()
                    .collect(Collectors.toMap(x -> x.getLong("proentryid"), entry -> entry));

            // Existing operation rows are keyed by the id of the operation row they were converted
            // from. If two rows point to the same one, toMap throws.
            Map<Long, DynamicObject> xOprEntryOprIdXObj = xOprEntryEntity.stream()
                    .collect(Collectors.toMap(x -> x.getDynamicObject("oprentryid").getLong("id"), entry -> entry));

            // 拿到已变更的工序计划A
            DynamicObject modifiedManuftech = modifiedManuftechs.get(proManftechId);

            // A bill with no matching edited plan is left exactly as the push produced it.
            if(modifiedManuftech != null){
                DynamicObjectCollection mProEntryEntity = modifiedManuftech.getDynamicObjectCollection("proentryentity");
                DynamicObjectCollection mOprEntryEntity = modifiedManuftech.getDynamicObjectCollection("oprentryentity");

                // Generating ids here also changes the edited plan. Its new rows then carry fresh
                // ids that cannot match any existing key, so they fall into the "add" branches
                // below.
                Set<Long> mOprAllEntryIds = mOprEntryEntity.stream().map(x->{
                    // 新增行没有id
                    if (x.getLong("id") == 0) {
                        x.set("id", ID.genLongId());
                    }
                    return x.getLong("id");
                }).collect(Collectors.toSet());

                // New process rows continue the existing sequence. For example, with 3 rows
                // present, the next two added rows get seq 4 and 5.
                int xProSeq = xProEntryEntity.size();

                // td分录新增行
                for (DynamicObject mPro : mProEntryEntity) {
                    // 更新的td行
                    if (xProEntryProIdXObj.containsKey(mPro.getLong("id"))) {
                        // A matched row keeps its own id and seq, and its other values are copied
                        // from the edited row.
                        ManuftechCreateBillUtil.setProEntryEntityValue(mPro, xProEntryProIdXObj.get(mPro.getLong("id")));
                    } else {
                        // 新增的td行
                        DynamicObject xProNew = xProEntryEntity.addNew();
                        // A new row gets a fresh id, the next seq and change type "A" before its
                        // values are copied.
                        xProNew.set("id", ID.genLongId());
                        xProSeq++;
                        xProNew.set("seq", xProSeq);
                        xProNew.set("prochangetype", "A");
                        ManuftechCreateBillUtil.setProEntryEntityValue(mPro, xProNew);
                    }
                }

                // Operation rows are numbered separately from process rows and also continue from
                // the current count.
                int seq = xOprEntryEntity.size();
                // oe分录新增行
                for (DynamicObject mOpr : mOprEntryEntity) {
                    // 更新的oe行
                    if (xOprEntryOprIdXObj.containsKey(mOpr.getLong("id"))) {

                        // 变更行，更新
                        DynamicObject xOpr = xOprEntryOprIdXObj.get(mOpr.getLong("id"));
                        // The sub-entries of a matched row are emptied by removing the collection
                        // from itself. They are then rebuilt one for one from the edited row, so
                        // removed sub-entries disappear.
                        ManuftechCreateBillUtil.setOprEntryValue(mOpr, xOpr);

                        // 更新子单分录
                        DynamicObjectCollection mActs = mOpr.getDynamicObjectCollection("actsubentryentity");
                        DynamicObjectCollection dynamicObjectCollection = xOpr.getDynamicObjectCollection("actsubentryentity");
                        dynamicObjectCollection.removeAll(dynamicObjectCollection);
                        for (DynamicObject mAct : mActs) {
                            ManuftechCreateBillUtil.setActSubEntryEntityValue(mAct,
                                    dynamicObjectCollection.addNew());
                        }
                    } else {
                        // 新增行
                        DynamicObject xOprNew = xOprEntryEntity.addNew();
                        // 部分字段默认值
                        initNewOprEntryEntity(xManuftech, xOprNew, mOpr.getString("oprparent"));

                        // Defaults are filled first, so values copied from the edited row
                        // afterwards take precedence over them.
                        xOprNew.set("id", ID.genLongId());
                        seq++;
                        xOprNew.set("seq", seq);
                        xOprNew.set("oprchangetype", "A");

                        ManuftechCreateBillUtil.setOprEntryValue(mOpr, xOprNew);

                        // 子分录新增行
                        DynamicObjectCollection mSubEntryCol = mOpr.getDynamicObjectCollection("actsubentryentity");

                        for (DynamicObject mAct : mSubEntryCol) {
                            ManuftechCreateBillUtil.setActSubEntryEntityValue(mAct,
                                    xOprNew.getDynamicObjectCollection("actsubentryentity").addNew());
                        }
                    }
                }

                // 已变更的工序计划A oe分录减少的id
                Set<Long> delIds = xOprEntryOprIdXObj.keySet().stream()
                        .filter(k -> !mOprAllEntryIds.contains(k)).collect(Collectors.toSet());
                // An existing row whose source id is missing from the edited plan is kept and
                // marked "C" rather than removed.
                delIds.forEach(id -> {
                    xOprEntryOprIdXObj.get(id).set("oprchangetype","C");
                });
            }
        }
    }

    /**
     * Builds defaults for a new operation row from the bill header and its first process row.
     * Quantities and times are taken first from the header, then overwritten from the referenced
     * plan in promanftechid when it is present. Units come from the order entry when it is
     * present.
     */
    private void initNewOprEntryEntity(DynamicObject xManuFtechObj, DynamicObject xManuFtechOprEntryNewObj,
                              String parentno) {
        DynamicObjectCollection xProEntryEntity = xManuFtechObj.getDynamicObjectCollection("proentryentity");
        xManuFtechOprEntryNewObj.set("oprparent", parentno);
        xManuFtechOprEntryNewObj.set("oprproductionqty", xManuFtechObj.get("qty"));
        xManuFtechOprEntryNewObj.set("oprplanbegintime", xManuFtechObj.get("planstarttime"));
        xManuFtechOprEntryNewObj.set("oprplanfinishtime", xManuFtechObj.get("planfinishtime"));
        xManuFtechOprEntryNewObj.set("oprstandardqty", xProEntryEntity.get(0).get("baseprocessseqqty"));
        xManuFtechOprEntryNewObj.set("oprqty", xProEntryEntity.get(0).get("baseprocessseqqty"));

        // The upper limit is (1 + upperratio/100) × baseqty, and the lower limit is (1 −
        // floorratio/100) × baseqty. For example, ratios of 10 and 5 with a baseqty of 200 give
        // 220 and 190.
        BigDecimal upperRatio = xManuFtechOprEntryNewObj.getBigDecimal("upperratio");
        BigDecimal divide = upperRatio.divide(new BigDecimal("100"));
        xManuFtechOprEntryNewObj.set("upperqty", divide.add(BigDecimal.ONE)
                .multiply(xManuFtechObj.getBigDecimal("baseqty")));
        BigDecimal floorRatio = xManuFtechOprEntryNewObj.getBigDecimal("floorratio");
        BigDecimal floorDivide = floorRatio.divide(new BigDecimal("100"));
        xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(floorDivide)
                .multiply(xManuFtechObj.getBigDecimal("baseqty")));

        // Header units are applied only when mftentryseq is set. The order-entry block below can
        // override them.
        if (xManuFtechObj.get("mftentryseq") != null) {
            xManuFtechOprEntryNewObj.set("headunit", ((DynamicObject) xManuFtechObj.get("baseunit")).getPkValue());
            xManuFtechOprEntryNewObj.set("overlapunit", ((DynamicObject) xManuFtechObj.get("mftentryseq"))
                    .getDynamicObject("unit").getPkValue());
            xManuFtechOprEntryNewObj.set("oprunit", ((DynamicObject) xManuFtechObj.get("baseunit")).getPkValue());
            xManuFtechOprEntryNewObj.set("settlementunit", ((DynamicObject) xManuFtechObj.get("mftentryseq"))
                    .getDynamicObject("unit").getPkValue());
        }

        DynamicObject manFtechId = (DynamicObject) xProEntryEntity.get(0).get("promanftechid");
        // This repeats the header calculation with the referenced plan's qty, times and baseqty.
        if (manFtechId != null) {
            xManuFtechOprEntryNewObj.set("oprproductionqty", manFtechId.get("qty"));
            xManuFtechOprEntryNewObj.set("oprplanbegintime", manFtechId.get("planstarttime"));
            xManuFtechOprEntryNewObj.set("oprplanfinishtime", manFtechId.get("planfinishtime"));

            BigDecimal xupperRatio = (BigDecimal) xManuFtechOprEntryNewObj.get("upperratio");
            BigDecimal xdivide = xupperRatio.divide(new BigDecimal("100"));
            xManuFtechOprEntryNewObj.set("upperqty", xdivide.add(BigDecimal.ONE)
                    .multiply(manFtechId.getBigDecimal("baseqty")));
            BigDecimal xfloorRatio = (BigDecimal) xManuFtechOprEntryNewObj.get("floorratio");
            BigDecimal xfloorDivide = xfloorRatio.divide(new BigDecimal("100"));
            xManuFtechOprEntryNewObj.set("floorqty", BigDecimal.ONE.subtract(xfloorDivide)
                    .multiply(manFtechId.getBigDecimal("baseqty")));
        }
        // The referenced plan is stored even when it is null.
        xManuFtechOprEntryNewObj.set("oprmanftechid", manFtechId);

        DynamicObject proOrderEntryId = (DynamicObject) xProEntryEntity.get(0).get("proorderentryid");
        xManuFtechOprEntryNewObj.set("oprorderentryid", proOrderEntryId);
        // headunit uses the unit of the order entry's process route, falling back to the entry's
        // baseunit when there is no route, it cannot be loaded, or it has no unit.
        if (proOrderEntryId != null) {
            DynamicObject processRoute = proOrderEntryId.getDynamicObject("processroute");
            if (processRoute != null) {
                DynamicObject route = BusinessDataServiceHelper.loadSingleFromCache(processRoute.getPkValue(),
                        "pdm_route", "unit");
                xManuFtechOprEntryNewObj.set("headunit", (route == null || route.getDynamicObject("unit") == null) ?
                        proOrderEntryId.getDynamicObject("baseunit") :route.getDynamicObject("unit"));
            } else {
                xManuFtechOprEntryNewObj.set("headunit", proOrderEntryId.getDynamicObject("baseunit"));
            }
            xManuFtechOprEntryNewObj.set("oprunit", proOrderEntryId.getDynamicObject("baseunit"));
            xManuFtechOprEntryNewObj.set("overlapunit", proOrderEntryId.getDynamicObject("unit"));
            xManuFtechOprEntryNewObj.set("settlementunit", proOrderEntryId.getDynamicObject("unit"));
        }
    }

    /**
     * Sets the same reason on every bill. Only blank bill numbers are filled in.
     */
    private void setNecessaryInfo(List<DynamicObject> objs, String reason) {
        if (CollectionUtils.isNotEmpty(objs)) {
            List<String> numbers = new ArrayList<>(10);
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper
                    .getCodeRule("sfc_xmanftech", objs.get(0), null);
            if (codeRuleInfo != null) {
                // Numbers are generated in one batch and assigned by position, so numbers.get(i)
                // belongs to objs.get(i).
                numbers = CodeRuleServiceHelper.getNumbers("sfc_xmanftech", objs);
            }
            for (int i = 0; i < objs.size(); i++) {
                objs.get(i).set("reason", reason);
                if (StringUtils.isBlank(objs.get(i).getString("billno"))) {
                    // With no coding rule, the fallback number is "xmt_" followed by the bill's
                    // primary key.
                    if (codeRuleInfo == null) {
                        objs.get(i).set("billno", "xmt_" + objs.get(i).getPkValue());
                    } else {
                        objs.get(i).set("billno", numbers.get(i));
                    }
                }
            }
        }
    }

    /**
     * Pushes the given plan ids from sfc_manftech to sfc_xmanftech under a fixed rule, with rights
     * checking turned off by setHasRight(true) and a conversion report built. It returns the
     * target bills loaded from the result.
     */
    private List<DynamicObject> autoPush(Set<Long> ids) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_xmanftech");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("1539706472160592896");
        pushArgs.setBuildConvReport(true);

        List<ListSelectedRow> selectedRows = new ArrayList<>(ids.size());
        ids.forEach(id -> selectedRows.add(new ListSelectedRow(id)));
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                }
            }
            // The overall result message is used only when no failed bill report added any text.
            if (errMessage.length() < 1) {
                errMessage.append(pushResult.getMessage());
            }
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("工序计划关联生成工序计划变更单失败，失败原因：%1$s",
                                    "XManuftechChangeServiceImpl_0", "mmc-sfc-mservice", new Object[0]),
                            errMessage));
        }

        // 拿到工序计划变更单生成的种子数据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_xmanftech");
        // 加载目标单数据包
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        return targetBillObjs;
    }
}
