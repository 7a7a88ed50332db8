/*
 * Generates and maintains process plan bills from production orders and their variants (the
 * pom_mroorder and prop_mftorder families). On audit, each order's entries are matched against
 * existing plan bills loaded by order id: matching bills are updated in place, stale ones are
 * unaudited, unsubmitted or deleted, and the remaining entries are pushed in one batch through a
 * conversion rule, numbered, and saved. Other methods delete plans on order deletion, check or
 * refresh one plan from an order entry, release and unrelease plans by operation status, resubmit
 * and audit plans by filter, and push plan operations into purchase order bills. Every failed
 * push, save or status operation throws a KDBizException, which stops the rest of the run.
 */
package kd.mmc.sfc.mservice;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.ext.MftOrderTechCreateBillServiceExt;
import kd.bd.mpdm.business.ext.impl.MftOrderTechCreateBillServiceImpl;
import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.enums.MftOrderTechnicsCreateBillEnum;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.mftorder.entity.OrderManuftechTypeInfo;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.utils.CommonUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.CheckManuOrderUtil;
import kd.mmc.sfc.common.utils.OperationResultUtils;
import kd.mmc.sfc.common.utils.QueryOrderUtil;
import kd.mmc.sfc.mservice.api.MftOrderTechnicsCreateBillService;
import kd.mmc.sfc.mservice.ext.MftInBillAuditAutoPushPurOrderSelectPropertiesExt;
import kd.mmc.sfc.mservice.ext.impl.MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All public methods build their own state from the arguments and the database. Private helpers
 * pass lists and maps between them, and the class keeps no mutable instance fields.
 */
public class MftOrderTechnicsCreateBillServiceImpl implements MftOrderTechnicsCreateBillService {

    private static final Log logger = LogFactory.getLog(MftOrderTechnicsCreateBillServiceImpl.class);

    /**
     * Key passed to CheckManuOrderUtil.checkManuOrderEntryStatus to select the task-status check.
     * CHECK_BIZ_STATUS on the next line selects the business-status check. Release runs both
     * checks in that order; unrelease and its validation run only the task-status check.
     */
    private static final String CHECK_TASK_STATUS = "checkTaskStatus";
    private static final String CHECK_BIZ_STATUS = "checkBizStatus";


    /**
     * Sorts one order's qualifying entries against the preloaded plan bills and carries out the
     * removals and in-place updates at once. The entries still needing a new bill are left in
     * orderList and orderEntryMap for the batch push. The data argument holds the entries to
     * process, delete holds bills already marked for removal by readDelOrderEntryIds, and load
     * holds all plan bills of the whole batch, not only of this order.
     */
    private void createMftOrderTechnicsBill(DynamicObject orderObj, List<DynamicObject> data, List<DynamicObject> delete, DynamicObject[] load,
                                            List<DynamicObject> orderList, Map<Object, List<DynamicObject>> orderEntryMap) {

        // updateList holds bills kept and refreshed. saveList holds order entries that need a new
        // bill. deleteList, unSubmitList and unAuditList sort replaced bills by billstatus so that
        // each gets the right reversal before the shared delete.
        List<DynamicObject> updateList = new ArrayList<>(10);
        List<DynamicObject> saveList = new ArrayList<>(10);
        List<DynamicObject> deleteList = new ArrayList<>(10);
        List<DynamicObject> unSubmitList = new ArrayList<>(10);
        List<DynamicObject> unAuditList = new ArrayList<>(10);

        // The target plan entity is derived from the order's entity type, and the branches below
        // compare it with sfc_mromanuftech and prop_manftech. Any other value takes the
        // process-route branch.
        String manuftechType = new OrderManuftechTypeInfo(orderObj.getDataEntityType().getName())
                .getTarname();

        // Only the sfc_mromanuftech branch fills this map, keyed by card id. For other types it
        // stays empty, and updateMftFetch never reads it for them.
        Map<Object, DynamicObject> cardDynamicObjectMap = new HashMap<>(256);
        if ("sfc_mromanuftech".equals(manuftechType)) {
            Set<Long> cardIds = data.stream()
                    .filter(x -> x.getDynamicObject("workcard") != null)
                    .map(x -> x.getDynamicObject("workcard").getLong("id"))
                    .collect(Collectors.toSet());
            // Loads every card route referenced by the entries in one cached query, so that
            // createCardOprEntryData can rebuild operation rows without querying once per bill.
            cardDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mpdm_mrocardroute", new QFilter[]{new QFilter("id", "in", cardIds)});
        }

        //编辑
        for (DynamicObject orderEntryObj : data) {
            // Every entry is compared with every loaded bill, and a bill pairs with an entry when
            // the bill's mftentryseq key equals the entry's primary key. A bill with no
            // mftentryseq gets a null key and never pairs with a non-null entry.
            for (int i = 0; i < load.length; i++) {
                DynamicObject manftech = load[i];
                // The null guards let bills without mftentryseq fall through to the non-matching
                // branch instead of throwing.
                Object pkValue = manftech != null && manftech.getDynamicObject("mftentryseq") != null
                        ? manftech.getDynamicObject("mftentryseq").getPkValue()
                        : null;
                // For a paired bill, the routing reference decides whether the bill can be kept:
                // the work card for sfc_mromanuftech, the programme for prop_manftech, or the
                // process route otherwise. The bill is kept when both references point at the same
                // primary key or both are null.
                if (manftech != null && orderEntryObj != null && Objects.equals(orderEntryObj.getPkValue(), pkValue)) {
                    Boolean mroflag = Boolean.FALSE;
                    Boolean flag = Boolean.FALSE;
                    // mroflag and flag are kept apart only for logging, because the branch below
                    // treats them the same way. Only flag appears in the log line.
                    if ("sfc_mromanuftech".equals(manuftechType)) {
                        DynamicObject orderWorkcard = orderEntryObj.getDynamicObject("workcard");
                        DynamicObject manftechWorkcard = manftech.getDynamicObject("workcard");
                        if ((orderWorkcard != null && manftechWorkcard != null && orderWorkcard.getPkValue().equals(manftechWorkcard.getPkValue()))
                                || (orderWorkcard == null && manftechWorkcard == null)) {
                            mroflag = Boolean.TRUE;
                        }
                    } else if ("prop_manftech".equals(manuftechType)) {
                        DynamicObject programme = orderEntryObj.getDynamicObject("programme");
                        DynamicObject manftechProgramme = manftech.getDynamicObject("programme");
                        if ((programme != null && manftechProgramme != null && programme.getPkValue().equals(manftechProgramme.getPkValue()))
                                || (programme == null && manftechProgramme == null)) {
                            flag = Boolean.TRUE;
                        }

                    } else {
                        DynamicObject mftProcessroute = orderEntryObj.getDynamicObject("processroute");
                        DynamicObject manftechProcessroute = manftech.getDynamicObject("processroute");
                        if ((mftProcessroute != null && manftechProcessroute != null && mftProcessroute.getPkValue().equals(manftechProcessroute.getPkValue()))
                                || (mftProcessroute == null && manftechProcessroute == null)) {
                            flag = Boolean.TRUE;
                        }
                    }

                    logger.info("manuftechType-----" + manuftechType + "------flag-----" + flag);

                    //状态为暂存、提交、审核中的，删掉重新生成
                    if (flag || mroflag) {
                        updateMftFetch(manftech, orderEntryObj, cardDynamicObjectMap, manuftechType);
                        updateList.add(manftech);
                    } else {
                        // A bill whose routing changed is replaced. Status A goes straight to
                        // deletion, B is unsubmitted first and C is unaudited first, and any other
                        // status is not reversed or deleted here. In every case the entry is
                        // queued for a fresh push.
                        if ("A".equals(manftech.getString("billstatus"))) {
                            deleteList.add(manftech);
                        } else if ("B".equals(manftech.getString("billstatus"))) {
                            unSubmitList.add(manftech);
                        } else if ("C".equals(manftech.getString("billstatus"))) {
                            unAuditList.add(manftech);
                        }
                        // The entry is queued even when the old bill has a status outside A to C
                        // and is left in place.
                        saveList.add(orderEntryObj);
                    }
                } else {
                    // This branch also runs for every loaded bill that belongs to other entries or
                    // orders, so an entry lands in saveList as soon as any loaded bill fails to
                    // pair with it. Entries whose bill was updated are removed again before the
                    // push.
                    saveList.add(orderEntryObj);
                }
            }
            // With no existing bills at all, the inner loop never runs, so every entry is queued
            // here.
            if (load.length == 0) {
                saveList.add(orderEntryObj);
            }
        }
        //所有需要删除的
        // The bills passed in through delete come from readDelOrderEntryIds. Those without an
        // order entry may have any status, and the others may be submitted, so they are sorted
        // by billstatus like the replaced bills above.
        for (DynamicObject bill : delete) {
            if ("B".equals(bill.getString("billstatus"))) {
                unSubmitList.add(bill);
            } else if ("C".equals(bill.getString("billstatus"))) {
                unAuditList.add(bill);
            } else {
                deleteList.add(bill);
            }
        }
        // Audited bills are unaudited in one batch before the shared delete.
        if (CollectionUtils.isNotEmpty(unAuditList)) {
            List<Object> collect = unAuditList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            OperationResult unaudit = operate("unaudit", manuftechType, collect.toArray(new Object[collect.size()]));
            if (!unaudit.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("反审核失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_21",
                        "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(unaudit)));
            }
            deleteList.addAll(unAuditList);
        }
        // Submitted bills are unsubmitted before deletion, after the unaudit step and before the
        // delete call. A failure here throws, so no update or push happens for this order.
        if (CollectionUtils.isNotEmpty(unSubmitList)) {
            List<Object> collect = unSubmitList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            OperationResult unsubmit = operate("unsubmit", manuftechType, collect.toArray(new Object[collect.size()]));
            if (!unsubmit.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("撤销失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_22",
                        "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(unsubmit)));
            }
            deleteList.addAll(unSubmitList);
        }
        // One delete operation covers the directly deletable bills, the obsolete ones passed in,
        // and the bills just unaudited or unsubmitted.
        if (CollectionUtils.isNotEmpty(deleteList)) {
            List<Object> collect = deleteList.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            OperationResult deleteResult = operate("delete", manuftechType, collect.toArray(new Object[collect.size()]));
            if (!deleteResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("删除失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_23",
                        "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(deleteResult)));
            }
        }
        // Kept bills are saved directly with the values that updateMftFetch has already set on
        // them.
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[updateList.size()]));
        }
        // Every bill in updateList paired through a non-null mftentryseq, so this dereference
        // cannot meet a null.
        List<Object> objects = updateList.stream().map(n -> n.getDynamicObject("mftentryseq").getPkValue()).collect(Collectors.toList());
        // Removes from the push any entry whose bill was kept. For example, if entry 11 was queued
        // after failing to pair with some other order's bill, but its own bill was updated, then
        // 11 is in objects and is dropped here.
        List<DynamicObject> collect = saveList.stream().filter(p -> !objects.contains(p.getPkValue())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collect)) {
            // The order is registered for the batch push only when at least one entry still needs
            // a new bill. batchAutoPush reads orderEntryMap by this same order primary key.
            orderList.add(orderObj);
            orderEntryMap.put(orderObj.getPkValue(), collect);
        }
    }

    /**
     * Builds the operation rows of a sfc_mromanuftech bill from its work card route. A card route
     * row is copied when its pageseq1 equals the order entry's pageseq. If the card is not in the
     * map, nothing is added.
     */
    private void createCardOprEntryData(DynamicObject orderTechnicsObj, DynamicObject orderEntryObj, Map<Object, DynamicObject> workcarddetailMap) {
        DynamicObject workcarddetail = workcarddetailMap.get(orderTechnicsObj.getDynamicObject("workcard").getPkValue());
        if (null != workcarddetail) {
            // seq comes from the row's position in the card's processentry, not from the count of
            // rows added. For example, with card rows whose pageseq1 values are P1, P2, P1 and an
            // entry pageseq of P1, the two new rows get seq 1 and seq 3.
            for (int i = 0; i < workcarddetail.getDynamicObjectCollection("processentry").size(); i++) {
                DynamicObject entryObj = workcarddetail.getDynamicObjectCollection("processentry").get(i);
                if (orderEntryObj.getString("pageseq").equals(entryObj.getString("pageseq1"))) {
                    DynamicObject newEntryObj = orderTechnicsObj.getDynamicObjectCollection("oprentryentity").addNew();
                    ManuftechCreateBillUtil.setCardOprEntryEntityValue(orderTechnicsObj, entryObj, orderEntryObj, newEntryObj);
                    newEntryObj.set("oprproductionqty", orderTechnicsObj.getBigDecimal("qty"));
                    newEntryObj.set("oprworkhourunit", workcarddetail.get("workunit"));
                    // The production quantity comes from the bill header, and the work-hour unit
                    // comes from the card route. The later helper then fills the activity
                    // sub-entries for the new row.
                    newEntryObj.set("seq", i + 1);
                    ManuftechCreateBillUtil.setActSubEntryEntityValue(entryObj, orderEntryObj, newEntryObj, "sfc_mromanuftech");
                }
            }
            // The groentryentity rows are cleared and rebuilt with the current time and user, but
            // only when the card route was found.
            orderTechnicsObj.getDynamicObjectCollection("groentryentity").removeAll(orderTechnicsObj.getDynamicObjectCollection("groentryentity"));
            ManuftechCreateBillUtil.setGroEntryEntityValue(orderTechnicsObj,
                    new Date(),
                    RequestContext.get().getCurrUserId());


        }
    }

    /**
     * Entry point for generating process plans on order audit, or for removing them on order
     * delete. On audit, an order that fails a precondition is skipped with an ErrorCode, and the
     * other orders are still handled and pushed. With the delete operation, an order that has
     * audited plans produces an ErrorCode. In both cases only the last such order's error is
     * returned.
     */
    @Override
    public ErrorCode createMftOrderTechnicsBill(DynamicObject[] orders, String operation) {
        // With an empty array the type stays sfc_manftech. Otherwise the first order's entity type
        // decides the type for the whole batch, so all orders in one call are assumed to be of the
        // same entity.
        String manuftechType = "sfc_manftech";
        if (orders.length > 0) {
            manuftechType = new OrderManuftechTypeInfo(orders[0].getDataEntityType().getName()).getTarname();
        }
        ErrorCode ec = null;
        long startTime = System.currentTimeMillis();
        Set<String> orderIds = Arrays.stream(orders).map(x -> x.getString("id")).collect(Collectors.toSet());
        // Existing plans are loaded only for audit, in one query over all order ids. The delete
        // path never reads load, so it stays null there.
        DynamicObject[] load = null;
        if ("audit".equals(operation)) {
            load = BusinessDataServiceHelper.load(manuftechType, QueryOrderUtil.selectProperties(manuftechType),
                    new QFilter[]{new QFilter("manufactureorderid", "in", orderIds)});
        }
        List<DynamicObject> orderList = new LinkedList<>();
        Map<Object, List<DynamicObject>> orderEntryMap = new HashMap<>(16);
        // Orders are processed one at a time, but plan creation is only collected here. The single
        // push and save happen after the loop.
        for (int i = 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            if ("audit".equals(operation)) {
                // A transaction type without isprocedure skips this order and is reported; the
                // other orders go on. A missing transaction type passes this check.
                if (orderObj.getDynamicObject("transactiontype") != null && !orderObj.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                    logger.info(orderObj.getString("billno") + ":生产工单的生产事务类型没有启用工序管理，不生成工序计划------------------------");
                    ec = new ErrorCode("MftOrderTechnicsCreateBillUtil.createMftOrderTechnicsBill",
                            String.format(ResManager
                                            .loadKDString("生产工单“%1$s”的生产事务类型没有启用工序管理，不生成工序计划。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_24",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    orderObj.getString("billno")));
                    continue;
                }

                DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection("treeentryentity");
                if (orderEntrysCol == null || orderEntrysCol.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":生产工单没有分录，不生成工序计划------------------------");
                    ec = new ErrorCode("MftOrderTechnicsCreateBillUtil.createMftOrderTechnicsBill",
                            String.format(ResManager
                                            .loadKDString("生产工单“%1$s”没有分录，无法生成工序计划。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_25",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    orderObj.getString("billno")));
                    continue;
                }

                // Run before the product-type filter, so bills for entries that were removed from
                // the order, or that no longer have an order entry, are marked for deletion
                // whatever their product type.
                List<DynamicObject> list = readDelOrderEntryIds(orderObj, orderObj.getDynamicObjectCollection("treeentryentity"), load);

                // Only entries with producttype C get plans; the log text below describes them as
                // entries with a process route. The bills marked for deletion above are only acted
                // on if at least one such entry exists.
                List<DynamicObject> data = new ArrayList<>();
                for (int j = 0; j < orderEntrysCol.size(); j++) {
                    DynamicObject entryObj = orderEntrysCol.get(j);
                    if ("C".equals(entryObj.getString("producttype"))) {
                        data.add(entryObj);
                    }
                }
                // Having no qualifying entry skips this order with an ErrorCode whose message
                // reports completion; the remaining orders are still processed and pushed.
                if (data.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":不存在录入了工艺路线的分录------------------------");
                    logger.info(orderObj.getString("billno") + ":生成工序计划完成-----------------------");
                    ec = new ErrorCode("MftOrderTechnicsCreateBillUtil.createMftOrderTechnicsBill",
                            String.format(ResManager
                                            .loadKDString("生产工单“%1$s”生成工序计划完成。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_26",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    orderObj.getString("billno")));
                    continue;
                }

                // Adds this order and its remaining entries to orderList and orderEntryMap when
                // new bills are needed, and has already saved or deleted its old bills.
                createMftOrderTechnicsBill(orderObj, data, list, load, orderList, orderEntryMap);

            } else if ("delete".equals(operation)) {
                // On delete, the order's plans are removed only when none of them is audited
                // (billstatus C). Otherwise the order is reported and its plans are left
                // untouched.
                DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
                List<Object> ids = new ArrayList<>();
                for (DynamicObject orderentry : orderentrys) {
                    ids.add(orderentry.getPkValue());
                }
                QFilter filter = new QFilter("mftentryseq", "in", ids);
                QFilter filter1 = new QFilter("billstatus", "=", "C");
                boolean isExist = QueryServiceHelper.exists(manuftechType, new QFilter[]{filter, filter1});
                // ec is overwritten on each blocked order, so only the last blocked order's bill
                // number reaches the caller, while later unblocked orders are still deleted.
                if (isExist) {
                    ec = new ErrorCode("billstatus", String.format(ResManager
                            .loadKDString("生产工单（%s）下游存在已审核的工序计划。", "MftOrderTechnicsCreateBillServiceImpl_11",
                                    "mmc-sfc-mservice", new Object[0]), orderObj.getString("billno")));
                } else {
                    deleteMftOrderTechnicsBill(orderObj);
                    logger.info(orderObj.getString("billno") + ":工单对应工序计划删除完成------------------------");
                }
            }
        }

        // Code rules are resolved per organisation of every order in the call, including orders
        // that added no entries to orderList.
        if ("audit".equals(operation)) {
            logger.info("-----------批量生成工序计划开始------------------------");
            Map<String, CodeRuleInfo> codeRuleInfo = getCodeRuleInfo(orders, manuftechType);
            // Returns unsaved target bills with bill numbers already set. An empty orderList
            // returns an empty list without calling the conversion service.
            List<DynamicObject> list = batchAutoPush(orderList, orderEntryMap, codeRuleInfo);
            logger.info("下推生成工序计划的条数" + list.size());
            if (CollectionUtils.isNotEmpty(list)) {

                // The save runs through the same operation options as the reversal steps, so the
                // order and stock bill types are set for the plan type.
                OperationResult saveResult = operate("save", manuftechType,
                        list.toArray(new DynamicObject[list.size()]));

                if (!saveResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("保存失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_0",
                            "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
                }
            }
            logger.info("-----------批量生成工序计划完成------------------------");
        }

        long costTime = System.currentTimeMillis() - startTime;
        logger.info("生成工序计划完成------------------------花费时间:" + costTime);
        // null when every order was handled. For audit, the skipped orders above are the only way
        // to get a non-null value.
        return ec;
    }

    /**
     * Deletes plans by a prepared mapping of order id to entry ids, instead of loading order
     * objects. billnoMapping supplies the number used in the error message. An empty or null
     * entityName keeps sfc_manftech, and any operation other than delete does nothing and returns
     * null.
     */
    @Override
    public ErrorCode deleteMftOrderTechnicsBill(Map<Object, List<Object>> idMapping, Map<Object, String> billnoMapping,
                                                String entityName, String operation) {
        String manuftechType = "sfc_manftech";
        if (StringUtils.isNotEmpty(entityName)) {
            manuftechType = new OrderManuftechTypeInfo(entityName).getTarname();
        }
        ErrorCode ec = null;
        if ("delete".equals(operation)) {
            for (Map.Entry<Object, List<Object>> entryIdSet : idMapping.entrySet()) {
                List<Object> entryIds = entryIdSet.getValue();
                Object billId = entryIdSet.getKey();
                QFilter filter = new QFilter("mftentryseq", "in", entryIds);
                QFilter filter1 = new QFilter("billstatus", "=", "C");
                // Orders are judged independently: one with audited plans gets an error, and the
                // others are still deleted. As in the array version, ec keeps only the last
                // blocked order.
                boolean isExist = QueryServiceHelper.exists(manuftechType, new QFilter[]{filter, filter1});
                if (isExist) {
                    ec = new ErrorCode("billstatus", String.format(ResManager
                            .loadKDString("生产工单（%s）下游存在已审核的工序计划。", "MftOrderTechnicsCreateBillServiceImpl_11",
                                    "mmc-sfc-mservice", new Object[0]), billnoMapping.get(billId)));
                } else {
                    // The non-C filter repeats the guard of the exists check, so the delete never
                    // touches audited plans even if their status changes between the two queries.
                    QFilter qf = new QFilter("mftentryseq", "in", entryIds);
                    QFilter qf1 = new QFilter("billstatus", "!=", "C");
                    DeleteServiceHelper.delete(manuftechType, new QFilter[]{qf, qf1});
                    logger.info(billnoMapping.get(billId) + ":工单对应工序计划删除完成------------------------");
                }

            }
        }
        return ec;
    }

    /**
     * Pushes the selected order entries to plan bills through the platform conversion service,
     * then assigns bill numbers. All orders are assumed to share the first order's entity type,
     * which chooses the source entity, the target entity and the conversion rule.
     */
    private List<DynamicObject> batchAutoPush(List<DynamicObject> orderList, Map<Object, List<DynamicObject>> orderEntryMap, Map<String, CodeRuleInfo> codeRuleInfoMap) {
        List<DynamicObject> targetBillObjs = new LinkedList<>();
        if (CollectionUtils.isEmpty(orderList)) {
            return targetBillObjs;
        }
        IDataEntityType orderDataEntityType = orderList.get(0).getDataEntityType();
        String manuftechType = new OrderManuftechTypeInfo(orderDataEntityType.getName())
                .getTarname();
        // Defaults describe the standard production order to sfc_manftech conversion. The mro and
        // prop branches below replace the source, the target and the rule id.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftorder");
        pushArgs.setTargetEntityNumber("sfc_manftech");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("1194189216398234624");
        pushArgs.setBuildConvReport(true);
        // mro orders all push from pom_mroorder. The four listed order entity names use a
        // different rule id from other mro order types.
        if ("sfc_mromanuftech".equals(manuftechType)) {
            pushArgs.setTargetEntityNumber("sfc_mromanuftech");
            String sourceEntityNumber = orderDataEntityType.getName();
            String ruleid = "1384081348129703936";
            if ("pom_mrosupportcrad".equals(sourceEntityNumber) || "pom_mrosupplementarywork".equals(sourceEntityNumber) || "pom_mropartcard".equals(sourceEntityNumber)
                    || "pom_mronrc".equals(sourceEntityNumber)) {
                ruleid = "1434774074868921344";
            }
            pushArgs.setSourceEntityNumber("pom_mroorder");
            pushArgs.setRuleId(ruleid);
        }
        if ("prop_manftech".equals(manuftechType)) {
            pushArgs.setTargetEntityNumber("prop_manftech");
            pushArgs.setSourceEntityNumber("prop_mftorder");
            pushArgs.setRuleId("1911544014302100480");
        }
        // One selected row is added per order entry, keyed by the order's primary key and the
        // entry's key in treeentryentity. An order registered in orderList always has a non-empty
        // list in orderEntryMap.
        List<ListSelectedRow> selectedRows = new LinkedList<>();
        for (DynamicObject order : orderList) {
            List<DynamicObject> entrys = orderEntryMap.get(order.getPkValue());
            for (DynamicObject entry : entrys) {
                ListSelectedRow srcBill = new ListSelectedRow(order.getPkValue());
                srcBill.setEntryEntityKey("treeentryentity");
                srcBill.setEntryPrimaryKeyValue(entry.getPkValue());
                selectedRows.add(srcBill);
            }
        }
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // Failure messages are joined from every failed source bill report. When a report's text
        // equals the localized no-matching-rule message, a hint that the original rule may be
        // disabled is appended.
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if (ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9",
                            "mmc-sfc-mservice", new Object[0]).equals(billReport.getFailMessage())) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用。", "MftOrderTechnicsCreateBillServiceImpl_10",
                                "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            // Falls back to the overall result message when no bill report carried a failure text,
            // so the exception is never thrown with an empty reason.
            if (errMessage.length() < 1) {
                errMessage.append(pushResult.getMessage());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败，失败原因：%1$s",
                    "MftOrderTechnicsCreateBillServiceImpl_5",
                    "mmc-sfc-mservice", new Object[0]), errMessage));
        }
        // Target objects are loaded with references resolved against the plan entity's metadata,
        // so fields such as org and mftentryseq can be dereferenced below.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(manuftechType);
        targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        // Numbers are fetched per organisation because code rules are resolved per organisation.
        // Grouping on the org object relies on its equality to merge bills of the same org.
        Map<Object, List<String>> numbersMap = new HashMap<>(16);
        Map<DynamicObject, List<DynamicObject>> targetOrgGroup =
                targetBillObjs.stream().collect(Collectors.groupingBy(x -> x.getDynamicObject("org")));
        // Code-rule numbers are requested only if some bill has an empty number. They are
        // requested for whole org groups, so getNumbers receives the same list whose indexes are
        // used below.
        if (targetBillObjs.stream().anyMatch(x -> x.getString("billno").isEmpty())) {
            targetOrgGroup.forEach((k, v) -> {
                CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(k.getPkValue().toString());
                if (codeRuleInfo != null) {
                    numbersMap.put(k.getPkValue(), CodeRuleServiceHelper.getNumbers(manuftechType, v));
                }
            });
        }

        // Within a group, index i selects the number generated for the bill at the same position.
        // For example, a group of three bills receives numbers[0], numbers[1] and numbers[2] in
        // list order.
        targetOrgGroup.forEach((k, v) -> {
            for (int i = 0; i < v.size(); i++) {
                DynamicObject target = v.get(i);
                Object orderEntryId = target.getDynamicObject("mftentryseq").getPkValue();
                // Bills that the conversion already numbered keep their number. Only blank ones
                // are assigned here.
                if (StringUtils.isBlank(target.getString("billno"))) {
                    DynamicObject org = target.getDynamicObject("org");
                    List<String> numbers = numbersMap.get(org.getPkValue());
                    CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(org.getPkValue().toString());
                    // Without a code rule for the org, the number is built from the order entry
                    // id: entry 1001 gives mt_1001.
                    if (codeRuleInfo == null) {
                        target.set("billno", "mt_" + orderEntryId);
                    } else {
                        target.set("billno", numbers.get(i));
                    }
                }
            }
        });
        return targetBillObjs;
    }


    /**
     * Runs a named operation on in-memory objects with the plan-type options. The overload below
     * does the same by primary keys, which the unaudit, unsubmit and delete steps use.
     */
    private OperationResult operate(String opKey, String manuftechType, DynamicObject[] dataEntities) {
        OperateOption operateOption = createOperateOption(manuftechType);
        return OperationServiceHelper.executeOperate(opKey, manuftechType, dataEntities, operateOption);
    }

    private OperationResult operate(String opKey, String manuftechType, Object[] ids) {
        OperateOption operateOption = createOperateOption(manuftechType);
        return OperationServiceHelper.executeOperate(opKey, manuftechType, ids, operateOption);
    }

    /**
     * Passes the order and stock bill entity names that match the plan type to the operation
     * through option variables. Only the standard type also sets generateManfetch to true.
     */
    private OperateOption createOperateOption(String manuftechType) {
        OperateOption operateOption = OperationResultUtils.createOperateOption();
        if (manuftechType.equals("sfc_mromanuftech")) {
            operateOption.setVariableValue("orderBillType", "pom_mroorder");
            operateOption.setVariableValue("stockBillType", "pom_mrostock");
        } else if ("prop_manftech".equals(manuftechType)) {
            operateOption.setVariableValue("orderBillType", "prop_mftorder");
            operateOption.setVariableValue("stockBillType", "prop_mftstock");
        } else {
            operateOption.setVariableValue("orderBillType", "pom_mftorder");
            operateOption.setVariableValue("stockBillType", "pom_mftstock");
            operateOption.setVariableValue("generateManfetch", "true");
        }
        return operateOption;
    }

    /**
     * Refreshes one sfc_manftech plan from an order entry's quantities and plan times. It always
     * works on sfc_manftech whatever the order type, and always returns an empty list. When no
     * plan references the entry, nothing is saved.
     */
    @Override
    public List<String> updateMftOrderTechnicsBill(DynamicObject orderObj, DynamicObject orderEntryObj) {

        /**
         * 先清理不存在的工序计划，再更新
         */
        clearMftOrderTechnicsBill(orderObj);

        // Statuses A to D still allow the start times to be moved. Finished (F) and closed (G)
        // operations are skipped entirely, and any other status gets only new finish times.
        Set<String> status = Sets.newHashSet("A", "B", "C", "D");
        List<String> result = new ArrayList<>();
        QFilter filter = new QFilter("mftentryseq", "=", orderEntryObj.getPkValue());
        // loadSingle expects at most one plan per order entry, matched through mftentryseq.
        DynamicObject manftech = BusinessDataServiceHelper.loadSingle("sfc_manftech", QueryOrderUtil.selectProperties("sfc_manftech"), new QFilter[]{filter});
        if (manftech != null) {
            DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
            manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
            manftech.set("baseqty", orderEntryObj.getBigDecimal("baseqty"));
            manftech.set("planstarttime", orderEntryObj.get("planbegintime"));
            manftech.set("planfinishtime", orderEntryObj.get("planendtime"));

            // Every operation, including an invalidated one, gets the new production quantity and
            // a recalculated quantity. Only the time fields below depend on the invalid flag and
            // the status.
            for (int j = 0; j < col.size(); j++) {
                DynamicObject srcObj = col.get(j);
                srcObj.set("oprproductionqty", orderEntryObj.getBigDecimal("qty"));
                ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);
                DynamicObjectCollection collection = srcObj.getDynamicObjectCollection("actsubentryentity");
                // The activity sub-entries follow the same rule as their operation: start times
                // only for statuses A to D, and finish times for every status except F and G.
                if (!srcObj.getBoolean("oprinvalid")) {
                    if (!StringUtils.equals("F", srcObj.getString("oprstatus")) && !StringUtils.equals("G", srcObj.getString("oprstatus"))) {
                        if (status.contains(srcObj.getString("oprstatus"))) {
                            srcObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
                            srcObj.set("oprearliestbegintime", orderEntryObj.get("planbegintime"));
                            srcObj.set("oprlatestbegintime", orderEntryObj.get("planbegintime"));
                            for (DynamicObject object : collection) {
                                object.set("actplanbegintime", orderEntryObj.get("planbegintime"));
                            }
                        }
                        srcObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));
                        srcObj.set("oprearliestfinishtime", orderEntryObj.get("planendtime"));
                        srcObj.set("oprlatestfinishtime", orderEntryObj.get("planendtime"));
                        for (DynamicObject object : collection) {
                            object.set("actplanfinishtime", orderEntryObj.get("planendtime"));
                        }
                    }
                }
            }
            // Process sequence rows are rebuilt from the updated operations, so they must be
            // recomputed after the operation loop.
            DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection("proentryentity");
            for (int j = 0; j < proentryentity.size(); j++) {
                updateProentry(manftech, proentryentity, j);
            }
            SaveServiceHelper.update(manftech);
        }
        return result;
    }

    /**
     * Removes every non-audited plan bill of the order's entries, in the plan entity derived from
     * the order type. Callers run it only after confirming that no audited plan exists.
     */
    private void deleteMftOrderTechnicsBill(DynamicObject orderObj) {

        String manuftechType = new OrderManuftechTypeInfo(orderObj.getDataEntityType().getName())
                .getTarname();
        DynamicObjectCollection orderentrys = orderObj.getDynamicObjectCollection("treeentryentity");
        List<Object> ids = new ArrayList<>();
        for (DynamicObject orderentry : orderentrys) {
            ids.add(orderentry.getPkValue());
        }
        QFilter filter = new QFilter("mftentryseq", "in", ids);
        QFilter filter1 = new QFilter("billstatus", "!=", "C");
        DeleteServiceHelper.delete(manuftechType, new QFilter[]{filter, filter1});
    }

    /**
     * Deletes the sfc_manftech plans whose order entry is no longer on the order, by three
     * filters: the plan belongs to this order (manufactureorderid), the billstatus is not C, and
     * the mftentryseq key is not among the order's entry ids.
     */
    private void clearMftOrderTechnicsBill(DynamicObject orderObj) {
        DynamicObjectCollection mftEntrys = orderObj.getDynamicObjectCollection("treeentryentity");
        List<Object> mftEntrysid = new ArrayList<>(mftEntrys.size());
        for (DynamicObject dynamicObject : mftEntrys) {
            mftEntrysid.add(dynamicObject.getPkValue());
        }
        QFilter filter = new QFilter("manufactureorderid", "=", orderObj.getPkValue());
        QFilter filter1 = new QFilter("billstatus", "!=", "C");
        QFilter filter2 = new QFilter("mftentryseq", "not in", mftEntrysid);
        DeleteServiceHelper.delete("sfc_manftech", new QFilter[]{filter, filter1, filter2});
    }

    /**
     * Chooses, among the batch's loaded bills, the ones belonging to this order that should be
     * deleted before regeneration. The manufactureorderid string is compared with the order key's
     * text form.
     */
    private List<DynamicObject> readDelOrderEntryIds(DynamicObject order, DynamicObjectCollection orderEntrys, DynamicObject[] load) {
        Set<Object> existsOrderEntryIds = new HashSet<>(16);
        for (DynamicObject orderEntry : orderEntrys) {
            existsOrderEntryIds.add(orderEntry.getPkValue());
        }
        List<DynamicObject> deleteList = new ArrayList<>(load.length);
        for (int i = 0; i < load.length; i++) {
            DynamicObject manftech = load[i];
            if (manftech.getString("manufactureorderid").equals(order.getPkValue().toString())) {
                // A bill without an order entry reference is always deleted, whatever its status.
                if (manftech.getDynamicObject("mftentryseq") == null) {
                    deleteList.add(manftech);
                } else {
                    Long orderEntryId = manftech.getDynamicObject("mftentryseq").getLong("id");
                    // A bill whose entry no longer exists on the order is deleted unless it is
                    // audited (C). An audited bill stays, and the delete loop never reverses it.
                    if (!existsOrderEntryIds.contains(orderEntryId)
                            && !"C".equals(manftech.getString("billstatus"))) {
                        deleteList.add(manftech);
                    }
                }
            }
        }
        return deleteList;
    }

    /**
     * Recomputes row j of the process sequences from the operations whose oprparent equals its
     * processseq. It uses the largest oprqty, the earliest planned start and the latest planned
     * finish.
     */
    private void updateProentry(DynamicObject manftech, DynamicObjectCollection proentryentity, int j) {
        DynamicObject srcObj = proentryentity.get(j);
        DynamicObjectCollection oprentryentity = manftech.getDynamicObjectCollection("oprentryentity");
        // The quantity starts at zero, so a sequence with no matching operation or only negative
        // quantities gets 0, and its times become null. For example, operations with oprqty 5 and
        // 8 give 8.
        BigDecimal qty = BigDecimal.ZERO;
        Date begintime = null;
        Date endtime = null;
        for (DynamicObject obj : oprentryentity) {
            if (srcObj.getString("processseq").equals(obj.getString("oprparent"))) {
                if (qty.compareTo(obj.getBigDecimal("oprqty")) < 0) {
                    qty = obj.getBigDecimal("oprqty");
                }
                // A null start marks the first operation seen. Each later one replaces it only
                // when earlier. The finish time does the reverse and keeps the latest.
                if (begintime == null || begintime.compareTo(obj.getDate("oprplanbegintime")) > 0) {
                    begintime = obj.getDate("oprplanbegintime");
                }
                if (endtime == null || endtime.compareTo(obj.getDate("oprplanfinishtime")) < 0) {
                    endtime = obj.getDate("oprplanfinishtime");
                }
            }
        }
        srcObj.set("processseqqty", qty);
        srcObj.set("processplanbegintime", begintime);
        srcObj.set("processplanendtime", endtime);
    }

    /**
     * Lists why a plan cannot be refreshed from its order. Each row of the query is one operation
     * of one plan linked to the order's entries. Operations that are not invalidated and have
     * status A to E pass silently.
     */
    @Override
    public List<String> checkMftOrderTechnicsBill(DynamicObject orderObj) {
        List<String> errors = new ArrayList<>();
        // E is accepted here, although the refresh in updateMftOrderTechnicsBill moves start times
        // only for A to D.
        Set<String> status = Sets.newHashSet("A",
                "B",
                "C",
                "D",
                "E");
        DynamicObjectCollection dynamicObjects = orderObj.getDynamicObjectCollection("treeentryentity");
        List<Object> entryPk = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject obj : dynamicObjects) {
            entryPk.add(obj.getPkValue());
        }

        QFilter filter = new QFilter("mftentryseq", "in", entryPk);
        String ordername = orderObj.getDataEntityType().getName();
        String manftechNum = "sfc_manftech";
        boolean isProp = false;
        if ("prop_mftorder".equals(ordername)) {
            manftechNum = "prop_manftech";
            isProp = true;
        }
        // For prop_mftorder orders the query reads prop_manftech, and the messages omit the
        // sequence number. All other orders read sfc_manftech.
        try (DataSet ds = QueryServiceHelper.queryDataSet("querymantch",
                manftechNum,
                "oprentryentity.oprstatus,oprentryentity.oprinvalid,billno,oprentryentity.oprparent,oprentryentity.oprno",
                new QFilter[]{filter},
                null)) {

            for (Row d : ds) {
                String opstatus = d.getString("oprentryentity.oprstatus");
                boolean invalid = d.getBoolean("oprentryentity.oprinvalid");
                if (status.contains(opstatus) && !invalid) {
                    continue;
                }
                String billno = d.getString("billno");
                String opr = d.getString("oprentryentity.oprparent");
                String oprno = d.getString("oprentryentity.oprno");
                // Invalidation is reported first and hides the status. An operation that is not
                // invalidated reports only F or G. Any other status outside A to E, including
                // null, yields no message.
                if (invalid) {
                    if (!isProp) {
                        errors.add(String.format(ResManager
                                        .loadKDString("工序已作废，更新失败（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                                "MftOrderTechnicsCreateBillServiceImpl_27",
                                                "mmc-sfc-mservice", new Object[0]),
                                billno, opr, oprno));
                    } else {
                        errors.add(String.format(ResManager
                                        .loadKDString("工序已“作废”，更新失败（工序计划：%1$s；工序号：%2$s）。",
                                                "MftOrderTechnicsCreateBillServiceImpl_32",
                                                "mmc-sfc-mservice", new Object[0]),
                                billno, oprno));
                    }
                } else {
                    if ("F".equals(opstatus)) {
                        if (!isProp) {
                            errors.add(String.format(ResManager
                                            .loadKDString("工序状态为“完工”，更新失败（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_28",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    billno, opr, oprno));

                        } else {
                            errors.add(String.format(ResManager
                                            .loadKDString("工序已“完工”，更新失败（工序计划：%1$s；工序号：%2$s）。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_33",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    billno, oprno));
                        }

                    } else if ("G".equals(opstatus)) {
                        if (!isProp) {
                            errors.add(String.format(ResManager
                                            .loadKDString("工序状态为“关闭”，更新失败（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_29",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    billno, opr, oprno));
                        } else {
                            errors.add(String.format(ResManager
                                            .loadKDString("工序已“关闭”，更新失败（工序计划：%1$s；工序号：%2$s）。",
                                                    "MftOrderTechnicsCreateBillServiceImpl_34",
                                                    "mmc-sfc-mservice", new Object[0]),
                                    billno, oprno));
                        }
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Returns an error text only when the order has audited (C) sfc_manftech plans and the order's
     * transaction type does not have isaudittechnis set. If no audited plan exists, the exists
     * check below finds nothing and the result is null.
     */
    @Override
    public String checkManftechBill(DynamicObject obj) {
        String error = null;
        DynamicObjectCollection orderentrys = obj.getDynamicObjectCollection("treeentryentity");
        List<Object> ids = orderentrys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 判断工序计划是否存在审核状态的
        QFilter filter = new QFilter("mftentryseq", "in", ids);
        QFilter filter1 = new QFilter("billstatus", "=", "C");
        DynamicObject[] manuftechs = BusinessDataServiceHelper.load("sfc_manftech", "id", new QFilter[]{filter, filter1});
        // The first operand is true exactly when the load found nothing, and the exists query then
        // repeats the same filter. The error therefore depends on the second operand when audited
        // plans exist.
        if (manuftechs == null || manuftechs.length <= 0 || !obj.getDynamicObject("transactiontype").getBoolean("isaudittechnis")) {
            boolean isExist = ORM.create().exists("sfc_manftech", new QFilter[]{filter, filter1});
            if (isExist) {
                error = String.format(ResManager.loadKDString("生产工单（%s）下游存在已审核的工序计划。", "MftOrderTechnicsCreateBillServiceImpl_11",
                        "mmc-sfc-mservice", new Object[0]), obj.getString("billno"));
            }
        }
        return error;
    }

    /**
     * Single-argument form that always targets sfc_manftech. A null filter returns here, and the
     * two-argument form also checks for null.
     */
    @Override
    public void audittechnis(QFilter technisqfilter) {
        if (technisqfilter == null) {
            return;
        }
        audittechnis(technisqfilter, "sfc_manftech");
    }


    /**
     * Releases one audited plan through the donothing_release operation, after checks on
     * downstream bills, the order entry task and business status, and operation status. It returns
     * the messages it collected, and an empty list means the release call succeeded.
     */
    @Override
    public List<String> autoDoRelease(DynamicObject technicsBill) {
        DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
        List<String> errors = new ArrayList<>();

        // Only audited (C) plans are released. Anything else returns a single message without
        // touching the order.
        if (!"C".equals(technicsBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("工序计划（%s）未审核。", "MftOrderTechnicsCreateBillServiceImpl_13",
                    "mmc-sfc-mservice", new Object[0]), technicsBill.get("billno")));
            return errors;
        }

        // The downstream check tracks sfc_manftech even for other plan entities. An extension can
        // switch it off through the BFTVAL key. Without an extension value the check is on,
        // because sfcValExt defaults to true.
        boolean isPush = BFTrackerServiceHelper.isPush("sfc_manftech", NumberUtils.toLong(technicsBill.getPkValue().toString()));
        Map<String, Boolean> map = getExtMap();
        // The downstream lookup runs before this check even when the extension disables it.
        if (sfcValExt(map, MftOrderTechnicsCreateBillEnum.BFTVAL.getName()) && isPush) {
            errors.add(ResManager.loadKDString("工序计划存在下游单据。", "MftOrderTechnicsCreateBillServiceImpl_30",
                    "mmc-sfc-mservice", new Object[0]));
            return errors;
        }


        DynamicObject obj = technicsBill.getDynamicObject("mftentryseq");
        Set<Long> orderEntryIds = Sets.newHashSet(obj.getLong("id"));
        Map<Long, Map<String, Object>> orderByEntryId = new HashMap<>(128);
        String orderType = new OrderManuftechTypeInfo(technicsBill.getDataEntityType().getName()).getTarname();
        String techBillEntity = "sfc_manftech";
        // When the plan's type info resolves to pom_mroorder, the mro order query is used and the
        // release targets sfc_mromanuftech. Otherwise it uses the standard order query and
        // sfc_manftech.
        if (null != technicsBill && "pom_mroorder".equals(orderType)) {
            orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(orderEntryIds);
            techBillEntity = "sfc_mromanuftech";
        } else {
            orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
        }

        //校验工序任务单状态
        StringBuffer error = CheckManuOrderUtil
                .checkManuOrderEntryStatus(CHECK_TASK_STATUS, technicsBill.getString("billno"), ResManager.loadKDString("执行至下达", "MftOrderTechnicsCreateBillServiceImpl_12",
                        "mmc-sfc-mservice", new Object[0]), orderByEntryId.get(obj.getLong("id")),
                        ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        // The task-status check runs first and ends the method with its message. The
        // business-status check below runs only when the task status passes.
        if (error.length() > 0) {
            errors.add(error.toString());
            return errors;
        }
        //校验业务状态
        StringBuffer error1 = CheckManuOrderUtil
                .checkManuOrderEntryStatus(CHECK_BIZ_STATUS, technicsBill.getString("billno"), ResManager.loadKDString("执行至下达", "MftOrderTechnicsCreateBillServiceImpl_12",
                        "mmc-sfc-mservice", new Object[0]), orderByEntryId.get(obj.getLong("id")),
                        ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        if (error1.length() > 0) {
            errors.add(error1.toString());
            return errors;
        }


        // Only non-invalidated operations in status A, B or C may be released. Invalidated ones
        // are left out both of the check and of the key set sent to the operation.
        Set<String> status1 = Sets.newHashSet("A",
                "B",
                "C");

        // The keys of every non-invalidated operation are collected even when its status failed.
        // The status messages are added to errors but do not stop the release call below.
        Set<Long> entryKeys = new HashSet<>(entryCol.size());
        for (int j = 0; j < entryCol.size(); j++) {
            if (!entryCol.get(j).getBoolean("oprinvalid")) {
                entryKeys.add(entryCol.get(j).getLong("id"));
                final String oldStatus = entryCol.get(j).getString("oprstatus");
                if (!status1.contains(oldStatus)) {
                    errors.add(String.format(ResManager
                                    .loadKDString("工序状态不满足“创建”、“计划工”或者“计划确认”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                            "MftOrderTechnicsCreateBillServiceImpl_15",
                                            "mmc-sfc-mservice", new Object[0]),
                            technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));
                }
            }
        }
        // The operation runs without warnings, interaction, standard validation or workflow. The
        // strict and ignore validation flags are passed through to the operation as set here.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        // The operation receives, as a JSON array, the ids of the operations to release, carried
        // in an option variable named operateOption.
        operateOption.setVariableValue("operateOption", JSON.toJSONString(entryKeys));
        OperationResult result = OperationServiceHelper.executeOperate("donothing_release", techBillEntity, new Object[]{technicsBill.getPkValue()}, operateOption);
        if (!result.isSuccess()) {
            errors.add(OrderOpUtils.getErrDetail(result));
        }
        return errors;

    }

    /**
     * Asks the extension plugin point for a map of switches, with the default implementation as
     * fallback. Only the first returned map is used, and an empty or null result gives an empty
     * map, which sfcValExt reads as all switches on.
     */
    private Map<String, Boolean> getExtMap() {
        MftOrderTechCreateBillServiceImpl extPluginClass = new MftOrderTechCreateBillServiceImpl();
        PluginProxy<MftOrderTechCreateBillServiceExt> valExt = PluginProxy.create(extPluginClass, MftOrderTechCreateBillServiceExt.class, "SFC_MFTORDERCREATETECHNICS_EXT", null);
        List<Map<String, Boolean>> maps = valExt.callReplaceIfPresent(ext -> ext.manuInBillVal());
        Map<String, Boolean> map = new HashMap<>(16);
        if (Objects.nonNull(maps) && !maps.isEmpty()) {
            map = maps.get(0);
        }
        return map;
    }

    /**
     * A missing key counts as true, and a present key is used as is. For example, a map holding
     * BFTVAL as false disables only that check.
     */
    private boolean sfcValExt(Map<String, Boolean> maps, String name) {
        boolean flag = true;
        Boolean aBoolean = maps.get(name);
        if (Objects.nonNull(aBoolean)) {
            flag = Boolean.TRUE.equals(aBoolean);
        }
        return flag;
    }

    /**
     * Unreleases one audited plan through donothing_unconfirm on its plan entity. The downstream
     * check uses the BFTUNVAL switch, the task-status check runs with an empty action text, and
     * there is no business-status check.
     */
    @Override
    public List<String> autoDoUnRelease(DynamicObject technicsBill) {
        DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
        DynamicObject obj = technicsBill.getDynamicObject("mftentryseq");
        List<String> errors = new ArrayList<>();

        // The audited check comes before the downstream lookup, unlike autoDoUnReleaseVal, which
        // has no audited check.
        if (!"C".equals(technicsBill.getString("billstatus"))) {
            errors.add(String.format(ResManager.loadKDString("工序计划（%s）未审核。", "MftOrderTechnicsCreateBillServiceImpl_13",
                    "mmc-sfc-mservice", new Object[0]), technicsBill.get("billno")));
            return errors;
        }
        Map<String, Boolean> map = getExtMap();
        boolean isPush = BFTrackerServiceHelper.isPush("sfc_manftech", NumberUtils.toLong(technicsBill.getPkValue().toString()));
        if (sfcValExt(map, MftOrderTechnicsCreateBillEnum.BFTUNVAL.getName()) && isPush) {
            errors.add(ResManager.loadKDString("工序计划存在下游单据。", "MftOrderTechnicsCreateBillServiceImpl_30",
                    "mmc-sfc-mservice", new Object[0]));
            return errors;
        }


        // The order entry key is converted to Long through its text form, to fit the query
        // helpers' Long key sets.
        Set<Object> orderEntryIds = Sets.newHashSet(obj.getPkValue());
        Set<Long> ids = orderEntryIds.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toSet());
        String orderType = new OrderManuftechTypeInfo(technicsBill.getDataEntityType().getName()).getTarname();
        Map<Long, Map<String, Object>> orderByEntryId;
        if (null != technicsBill && "pom_mroorder".equals(orderType)) {
            orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(ids);
        } else {
            orderByEntryId = QueryOrderUtil.getOrderByEntryId(ids);
        }
        // Unrelease accepts only operations in statuses D to G, the reverse range of release's A
        // to C.
        Set<String> status1 = Sets.newHashSet("D",
                "E",
                "F",
                "G");

        //校验工序任务单状态
        StringBuffer error = CheckManuOrderUtil
                .checkManuOrderEntryStatus(CHECK_TASK_STATUS, technicsBill.getString("billno"), "", orderByEntryId.get(obj.getLong("id")),
                        ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        if (error.length() > 0) {
            errors.add(error.toString());
            return errors;
        }


        // Unlike release, invalidated operations are included in the key set, and they also add an
        // error message. Status errors do not stop the operation call.
        Set<Long> entryKeys = new HashSet<>(entryCol.size());
        for (int j = 0; j < entryCol.size(); j++) {
            entryKeys.add(entryCol.get(j).getLong("id"));
            if (entryCol.get(j).getBoolean("oprinvalid")) {
                errors.add(String.format(ResManager
                                .loadKDString("工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                        "MftOrderTechnicsCreateBillServiceImpl_14",
                                        "mmc-sfc-mservice", new Object[0]),
                        technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));
            } else {
                final String oldStatus = entryCol.get(j).getString("oprstatus");
                if (!status1.contains(oldStatus)) {
                    errors.add(String.format(ResManager
                                    .loadKDString("工序状态不满足“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                            "MftOrderTechnicsCreateBillServiceImpl_16",
                                            "mmc-sfc-mservice", new Object[0]),
                            technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));
                }
            }
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("operateOption", JSON.toJSONString(entryKeys));
        // As in release, an mro plan is unreleased on sfc_mromanuftech and any other on sfc_manftech.
        OperationResult result = OperationServiceHelper.executeOperate("donothing_unconfirm", "pom_mroorder".equals(orderType) ? "sfc_mromanuftech" : "sfc_manftech", new Object[]{technicsBill.getPkValue()}, operateOption);
        if (!result.isSuccess()) {
            errors.add(OrderOpUtils.getErrDetail(result));
        }
        return errors;

    }

    /**
     * Runs the same validations as autoDoUnRelease without performing any operation, so callers
     * can check before calling autoDoUnReleaseOp. It skips the audited check, and it chooses the
     * mro order query from the plan's own entity name instead of from the order type.
     */
    @Override
    public List<String> autoDoUnReleaseVal(DynamicObject technicsBill) {
        DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
        DynamicObject obj = technicsBill.getDynamicObject("mftentryseq");
        List<String> errors = new ArrayList<>();
        // 查询是否存在下游单据
        boolean isPush = BFTrackerServiceHelper.isPush("sfc_manftech", NumberUtils.toLong(technicsBill.getPkValue().toString()));
        // Both validation paths use the BFTUNVAL switch, so one extension key governs the
        // unrelease checks.
        Map<String, Boolean> extMap = getExtMap();
        if (sfcValExt(extMap, MftOrderTechnicsCreateBillEnum.BFTUNVAL.getName()) && isPush) {
            errors.add(ResManager.loadKDString("工序计划存在下游单据。", "MftOrderTechnicsCreateBillServiceImpl_30",
                    "mmc-sfc-mservice", new Object[0]));
            return errors;
        }
        // The key set holds the plan's order entry id, and the result is looked up with the same
        // id below.
        Set<Long> orderEntryIds = Sets.newHashSet(obj.getLong("id"));
        Map<Long, Map<String, Object>> orderByEntryId = new HashMap<>(128);
        if (null != technicsBill && "sfc_mromanuftech".equals(technicsBill.getDataEntityType().getName())) {
            orderByEntryId = QueryOrderUtil.getMroOrderByEntryId(orderEntryIds);
        } else {
            orderByEntryId = QueryOrderUtil.getOrderByEntryId(orderEntryIds);
        }

        Set<String> status1 = Sets.newHashSet("D",
                "E",
                "F",
                "G");
        //校验工序任务单状态
        StringBuffer error = CheckManuOrderUtil
                .checkManuOrderEntryStatus(CHECK_TASK_STATUS, technicsBill.getString("billno"), "", orderByEntryId.get(obj.getLong("id")),
                        ResManager.loadKDString("生产", "MftOrderTechnicsCreateBillServiceImpl_31", "mmc-sfc-mservice", new Object[0]));
        if (error.length() > 0) {
            errors.add(error.toString());
            return errors;
        }


        // Every operation is checked. An invalidated one reports invalidation, and any other
        // outside D to G reports its status. Nothing is executed, so an empty list means the plan
        // passed.
        for (int j = 0; j < entryCol.size(); j++) {
            if (entryCol.get(j).getBoolean("oprinvalid")) {
                errors.add(String.format(ResManager
                                .loadKDString("工序已作废（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                        "MftOrderTechnicsCreateBillServiceImpl_14",
                                        "mmc-sfc-mservice", new Object[0]),
                        technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));
            } else {
                final String oldStatus = entryCol.get(j).getString("oprstatus");
                if (!status1.contains(oldStatus)) {
                    errors.add(String.format(ResManager
                                    .loadKDString("工序状态不满足“开工”、“完工”或者“关闭”（工序计划：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                            "MftOrderTechnicsCreateBillServiceImpl_16",
                                            "mmc-sfc-mservice", new Object[0]),
                            technicsBill.get("billno"), entryCol.get(j).get("oprparent"), entryCol.get(j).get("oprno")));
                }
            }
        }

        return errors;

    }

    /**
     * Performs the unrelease effects directly: operation statuses may be reset, the plan is saved
     * through the save operation, and then the order entry status is updated; a failed save throws
     * and leaves the order entry as it was. It runs no validation of its own, so callers should
     * run autoDoUnReleaseVal first.
     */
    @Override
    public void autoDoUnReleaseOp(DynamicObject technicsBill) {
        boolean saveTechnicsFlag = false;
        DynamicObject obj = technicsBill.getDynamicObject("mftentryseq");
        Set<Object> orderEntryIds = Sets.newHashSet(obj.getPkValue());
        String orderType = new OrderManuftechTypeInfo(technicsBill.getDataEntityType().getName()).getTarname();
        Date date = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // Operation statuses are reset only when the plan's transaction type has isreleasetechnis
        // set. A plan without a transaction type keeps its operation statuses but is still saved
        // and still updates the order.
        if (null != technicsBill) {
            DynamicObject transaction = technicsBill.getDynamicObject("transactiontype");
            if (null != transaction) {
                saveTechnicsFlag = transaction.getBoolean("isreleasetechnis");
            }
        }
        if (saveTechnicsFlag) {
            DynamicObjectCollection entryCol = technicsBill.getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                entryCol.get(j).set("oprstatus", "A");
                // Operation-level modify stamps are set only when the plan's type info resolves to
                // pom_mroorder. The header stamps below are set for every plan.
                if ("pom_mroorder".equals(orderType)) {
                    entryCol.get(j).set("oprmodifytime", date);
                    entryCol.get(j).set("oprmodifier", userId);
                }
            }
        }
        technicsBill.set("modifier", userId);
        technicsBill.set("modifytime", date);
        OperationResult saveResult = SaveServiceHelper.saveOperate(technicsBill.getDataEntityType().getName(), new DynamicObject[]{technicsBill}, OperateOption.create());
        if (!saveResult.isSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("保存失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_0",
                    "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
        }
        // The order entry update is called with the values D and row_unrelease for this plan,
        // after the plan has been saved.
        CheckManuOrderUtil
                .updateManuOrderEntryStatus2(orderType, "", "D", "row_unrelease", orderEntryIds, new DynamicObject[]{technicsBill});

    }


    /**
     * Builds sfc_manftech plans for orders whose entries reference an operation of an existing
     * plan through oprentryid. Those operation rows are pushed into new plans with a sfc_manftech
     * to sfc_manftech rule. Entries that already have a plan are refreshed in place instead.
     */
    @Override
    public void createInnerTechnicsBill(DynamicObject[] orders, String operation) {
        List<DynamicObject> updateList = new ArrayList<>(10);
        List<DynamicObject> saveList = new ArrayList<>(10);

        // The plan type is fixed to sfc_manftech regardless of the order entity.
        String manuftechType = "sfc_manftech";
        Set<String> orderIds = Arrays.stream(orders).map(x -> x.getString("id")).collect(Collectors.toSet());
        // Starts as an empty array so that a non-audit call skips all loops over load without null
        // checks.
        DynamicObject[] load = new DynamicObject[0];
        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
        if ("audit".equals(operation)) {
            load = BusinessDataServiceHelper.load(manuftechType,
                    QueryOrderUtil.selectProperties(manuftechType),
                    new QFilter[]{new QFilter("manufactureorderid", "in", orderIds)});
            codeRuleInfoMap = getCodeRuleInfo(orders, manuftechType);
        }
        // Operation-entry ids from every order are gathered first, so one query maps each to its
        // owning plan for all orders.
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection("treeentryentity");
            oprEntryIds.addAll(orderEntrysCol.stream().filter(x -> x.getLong("oprentryid") > 0)
                    .map(x -> x.getLong("oprentryid"))
                    .collect(Collectors.toSet()));
        }
        // Maps each oprentryid to the id of the plan holding that operation. autoPushInner uses it
        // to name the source bill of each selected row.
        Map<Long, Long> fetch = getMftFetch(oprEntryIds, manuftechType);
        for (int i = 0; i < orders.length; i++) {
            DynamicObject orderObj = orders[i];
            if ("audit".equals(operation)) {
                if (orderObj.getDynamicObject("transactiontype") != null
                        && !orderObj.getDynamicObject("transactiontype").getBoolean("isprocedure")) {
                    logger.info(orderObj.getString("billno") + ":生产工单的生产事务类型没有启用工序管理，不生成工序计划------------------------");
                    // These checks skip only this order. Plans refreshed for the other orders are
                    // still updated after the loop.
                    continue;
                }
                DynamicObjectCollection orderEntrysCol = orderObj.getDynamicObjectCollection("treeentryentity");
                if (orderEntrysCol == null || orderEntrysCol.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":生产工单没有分录，不生成工序计划------------------------");
                    continue;
                }
                List<DynamicObject> data = new ArrayList<>();
                for (int j = 0; j < orderEntrysCol.size(); j++) {
                    DynamicObject entryObj = orderEntrysCol.get(j);
                    if ("C".equals(entryObj.getString("producttype"))) {
                        data.add(entryObj);
                    }
                }
                if (data.size() == 0) {
                    logger.info(orderObj.getString("billno") + ":不存在录入了工艺路线的分录------------------------");
                    logger.info(orderObj.getString("billno") + ":生成工序计划完成-----------------------");
                    continue;
                }
                // Entries queued for an earlier order were pushed with that order; only this
                // order's entries are pushed and linked to it.
                saveList.clear();
                // With no existing plans at all, every qualifying entry is queued for the push.
                if (load.length == 0) {
                    saveList.addAll(data);
                }
                // Indexes this order's qualifying entries by primary key, so loaded plans can be
                // paired through mftentryseq.
                Map<Object, DynamicObject> orderEntryMap = new HashMap<>(16);
                for (DynamicObject object : data) {
                    orderEntryMap.put(object.getPkValue(), object);
                }
                // Every loaded plan that references one of this order's qualifying entries is
                // refreshed, whatever its status. No plan is deleted or reversed on this path.
                for (DynamicObject manuFetch : load) {
                    if (manuFetch.getDynamicObject("mftentryseq") != null
                            && orderEntryMap.containsKey(manuFetch.getDynamicObject("mftentryseq").getPkValue())) {
                        updateMftFetch(manuFetch, orderEntryMap.get(manuFetch.getDynamicObject("mftentryseq").getPkValue()), Collections.emptyMap(), manuftechType);
                        updateList.add(manuFetch);
                    }
                }
                // Entries whose plan was refreshed are excluded from the push.
                Set<Object> fetchOrderEntryIds = updateList.stream().filter(x -> x.getDynamicObject("mftentryseq") != null)
                        .map(x -> x.getDynamicObject("mftentryseq").getPkValue()).collect(Collectors.toSet());
                orderEntryMap.forEach((k, v) -> {
                    if (!fetchOrderEntryIds.contains(k)) {
                        saveList.add(v);
                    }
                });
                if (CollectionUtils.isNotEmpty(saveList)) {
                    // Only entries with a positive oprentryid can be pushed, since the source row
                    // is located through that id.
                    Set<Long> collect = saveList.stream().filter(x -> x.getLong("oprentryid") > 0).map(x -> x.getLong("oprentryid")).collect(Collectors.toSet());
                    List<DynamicObject> autoPushInner = autoPushInner(orderObj, collect, fetch, codeRuleInfoMap);
                    if (CollectionUtils.isNotEmpty(autoPushInner)) {
                        OperationResult saveResult = operate("save",
                                manuftechType,
                                autoPushInner.toArray(new DynamicObject[autoPushInner.size()]));

                        if (!saveResult.isSuccess()) {
                            throw new KDBizException(String.format(ResManager.loadKDString("保存失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_0",
                                    "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
                        }
                    }
                }
            }
        }
        // Refreshed plans are written with update after all orders, not per order.
        if (CollectionUtils.isNotEmpty(updateList)) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
        }
    }

    /**
     * Pushes the chosen operation rows of existing plans into new plan bills and relinks the
     * results to the production order. Bill numbers come from the order org's code rule, or from
     * mt_ plus the order entry id when the org has no rule.
     */
    private List<DynamicObject> autoPushInner(DynamicObject order, Set<Long> oprEntryIds, Map<Long, Long> fetch, Map<String, CodeRuleInfo> codeRuleInfoMap) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("sfc_manftech");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("sfc");
        pushArgs.setRuleId("1480302996167351296");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        // Each selected row names the plan that holds the operation, taken from fetch, and the
        // operation row itself. An id missing from fetch yields a row with a null bill key.
        for (Long entry : oprEntryIds) {
            ListSelectedRow srcBill = new ListSelectedRow(fetch.get(entry));
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(entry);
            selectedRows.add(srcBill);
        }
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if (ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9",
                            "mmc-sfc-mservice", new Object[0]).equals(billReport.getFailMessage())) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用。", "MftOrderTechnicsCreateBillServiceImpl_10",
                                "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败，失败原因：%1$s",
                    "MftOrderTechnicsCreateBillServiceImpl_5",
                    "mmc-sfc-mservice", new Object[0]), errMessage));
        }

        // The targets are always sfc_manftech, so their code-rule numbers come from that entity.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_manftech");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        DynamicObject org = order.getDynamicObject("org");
        // The order's org picks the code rule, so every bill pushed for this order uses the same
        // rule. A null entry means no rule was found for that org.
        CodeRuleInfo codeRuleInfo = codeRuleInfoMap.get(org.getPkValue().toString());
        List<String> numbers = new ArrayList<>(10);
        if (codeRuleInfo != null) {
            numbers = CodeRuleServiceHelper.getNumbers("sfc_manftech", targetBillObjs);
        }
        // The table id of the order's treeentryentity is used as the source table in the link rows
        // below. This makes the new plans trace back to the order instead of to the plan they were
        // copied from.
        String sourceBillType = order.getDynamicObjectType().getName();
        String entryName = "treeentryentity";
        Long srcTableId = ConvertMetaServiceHelper.loadTableDefine(sourceBillType, entryName).getTableId();
        // numbers, if fetched, has the same order as targetBillObjs, so index i gives each bill
        // its own number.
        for (int i = 0; i < targetBillObjs.size(); i++) {
            Object orderEntryId = targetBillObjs.get(i).getDynamicObject("mftentryseq").getPkValue();
            if (StringUtils.isBlank(targetBillObjs.get(i).getString("billno"))) {
                if (codeRuleInfo == null) {
                    targetBillObjs.get(i).set("billno", "mt_" + orderEntryId);
                } else {
                    targetBillObjs.get(i).set("billno", numbers.get(i));
                }
            }
            DynamicObjectCollection tagBillEntryList = targetBillObjs.get(i).getDynamicObjectCollection("oprentryentity");
            //设置单据头的追踪addrow
            DynamicObjectCollection linkRows = (DynamicObjectCollection) targetBillObjs.get(i).get("billhead_lk");
            // The header link rows are cleared and replaced with one row pointing at the order.
            // Since clear leaves the collection empty, the add below always runs.
            linkRows.clear();
            if (linkRows.isEmpty()) {
                DynamicObject linkRow = linkRows.addNew();
                linkRow.set("billhead_lk_stableid", srcTableId);
                linkRow.set("billhead_lk_sbillid", order.getPkValue());
                linkRow.set("billhead_lk_sid", order.getPkValue());
            }
            // Each operation row gets one link row pointing at the order and at the order entry
            // that the bill references through mftentryseq.
            for (DynamicObject tagEntry : tagBillEntryList) {
                DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) tagEntry.get("oprentryentity_lk");
                tagLinkRows.clear();
                if (tagLinkRows.isEmpty()) {
                    DynamicObject linkEntryRow = tagLinkRows.addNew();
                    linkEntryRow.set("oprentryentity_lk_stableid", srcTableId);
                    linkEntryRow.set("oprentryentity_lk_sbillid", order.getPkValue());
                    linkEntryRow.set("oprentryentity_lk_sid", orderEntryId);
                }
            }
        }
        return targetBillObjs;
    }

    /**
     * Resolves at most one code rule per distinct organisation of the given orders. The map is
     * keyed by the org key's string form, which is how callers look it up.
     */
    private Map<String, CodeRuleInfo> getCodeRuleInfo(DynamicObject[] orders, String manuftechType) {
        Map<String, CodeRuleInfo> codeRuleInfoMap = new HashMap<>(16);
        Set<String> orgIds = new HashSet<>(16);
        for (DynamicObject object : orders) {
            DynamicObject org = object.getDynamicObject("org");
            orgIds.add(org.getPkValue().toString());
        }
        ORM orm = ORM.create();
        // The code rule is evaluated against a new empty plan object, so only the organisation can
        // influence which rule is chosen.
        DynamicObject newManftech = orm.newDynamicObject(manuftechType);
        for (String orgId : orgIds) {
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(manuftechType, newManftech, orgId);
            codeRuleInfoMap.put(orgId, codeRuleInfo);
        }
        return codeRuleInfoMap;
    }

    /**
     * Returns the plan id for each operation-entry id of the given entity. If an operation id
     * appeared under several rows, the last row read would win.
     */
    private Map<Long, Long> getMftFetch(Set<Long> oprEntryIds, String entity) {
        String algoKey = "queryMftOrder";
        String selectFields = "id,oprentryentity.id";
        Map<Long, Long> map = new HashMap<>(256);
        QFilter qFilter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                map.put(row.getLong("oprentryentity.id"), row.getLong("id"));
            }
        }
        return map;
    }

    /**
     * Returns the oprentryid of each given order entry of the given order entity. Entries whose
     * oprentryid is zero or negative are left out, so a missing key means the entry references no
     * plan operation.
     */
    private Map<Long, Long> getMftFetchEntryByOrderEntry(Set<Long> orderEntryIds, String entity) {
        String algoKey = "getMftFetchEntryByOrderEntry";
        String selectFields = "treeentryentity.id,treeentryentity.oprentryid";
        Map<Long, Long> map = new HashMap<>(256);
        QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row.getLong("treeentryentity.oprentryid") > 0) {
                    map.put(row.getLong("treeentryentity.id"), row.getLong("treeentryentity.oprentryid"));
                }
            }
        }
        return map;
    }

    /**
     * Copies the order entry's quantities, times, workshop and project references onto an existing
     * plan, then brings the process sequences and operations in line and reruns the plan's
     * formulas. It only changes the object, and callers save it.
     */
    private void updateMftFetch(DynamicObject manftech, DynamicObject orderEntryObj, Map<Object, DynamicObject> cardDynamicObjectMap, String manuftechType) {
        manftech.set("baseqty", orderEntryObj.getBigDecimal("baseqty"));
        manftech.set("qty", orderEntryObj.getBigDecimal("qty"));
        manftech.set("planstarttime", orderEntryObj.get("planbegintime"));
        manftech.set("planfinishtime", orderEntryObj.get("planendtime"));
        // The production line is copied only for prop_manftech, and the project field only for
        // sfc_mromanuftech, further below.
        manftech.set("productionworkshop", orderEntryObj.get("producedept"));
        if ("prop_manftech".equals(manuftechType)) {
            manftech.set("productline", orderEntryObj.get("productline"));
        }
        manftech.set("configuredcode", orderEntryObj.get("configuredcode"));
        manftech.set("tracknumber", orderEntryObj.get("tracknumber"));
        CommonUtils.copyPropValue(manftech, orderEntryObj, "requiretype", "requiretype");
        CommonUtils.copyPropValue(manftech, orderEntryObj, "bdproject", "bdproject");
        //项目
        CommonUtils.copyPropValue(manftech, orderEntryObj, "bdproject", "project");
        //项目WBS
        CommonUtils.copyPropValue(manftech, orderEntryObj, "wbs", "wbs");

        // These times are provisional: the updateProentry loop at the end overwrites them from the
        // operations. A sequence with no matching operation then gets null times, but keeps the
        // base quantity set here.
        DynamicObjectCollection proentryentity = manftech.getDynamicObjectCollection("proentryentity");
        for (int j = 0; j < proentryentity.size(); j++) {
            DynamicObject srcObj = proentryentity.get(j);
            srcObj.set("processplanbegintime", orderEntryObj.get("planbegintime"));
            srcObj.set("processplanendtime", orderEntryObj.get("planendtime"));
            srcObj.set("baseprocessseqqty", orderEntryObj.get("baseqty"));
        }
        // For mro plans, a change of the entry's page sequence empties all operation rows and
        // rebuilds them from the card route before pageseq is copied. The comparison must run
        // before that copy.
        if ("sfc_mromanuftech".equals(manuftechType)) {
            manftech.set("project", orderEntryObj.get("project"));
            if (!orderEntryObj.getString("pageseq").equals(manftech.getString("pageseq"))) {
                //异常工单工序序列对应的卡片部分变化，清空原有工序明细重新生成工序明细
                manftech.getDynamicObjectCollection("oprentryentity")
                        .removeAll(manftech.getDynamicObjectCollection("oprentryentity"));
                createCardOprEntryData(manftech, orderEntryObj, cardDynamicObjectMap);
            }
            manftech.set("pageseq", orderEntryObj.get("pageseq"));
        }
        // Each operation gets the order entry's plan times for all of its earliest, latest and
        // planned fields, and so do its activity sub-entries. Unlike updateMftOrderTechnicsBill,
        // the status is not checked.
        DynamicObjectCollection col = manftech.getDynamicObjectCollection("oprentryentity");
        for (int j = 0; j < col.size(); j++) {
            DynamicObject srcObj = col.get(j);
            // 异常工单不重算工序数量
            if (!"sfc_mromanuftech".equals(manuftechType)) {
                ManuftechCreateBillUtil.recalculateEntryQty(srcObj, orderEntryObj);
            }
            // The production quantity is set after recalculateEntryQty for non-mro plans, so the
            // recalculation reads the operation's previous production quantity, if it uses it.
            srcObj.set("oprproductionqty", orderEntryObj.getBigDecimal("qty"));

            srcObj.set("oprplanbegintime", orderEntryObj.get("planbegintime"));
            srcObj.set("oprplanfinishtime", orderEntryObj.get("planendtime"));

            srcObj.set("oprearliestbegintime", orderEntryObj.get("planbegintime"));
            srcObj.set("oprlatestbegintime", orderEntryObj.get("planbegintime"));
            srcObj.set("oprearliestfinishtime", orderEntryObj.get("planendtime"));
            srcObj.set("oprlatestfinishtime", orderEntryObj.get("planendtime"));
            DynamicObjectCollection collection = srcObj.getDynamicObjectCollection("actsubentryentity");
            for (DynamicObject object : collection) {
                object.set("actplanbegintime", orderEntryObj.get("planbegintime"));
                object.set("actplanfinishtime", orderEntryObj.get("planendtime"));
            }
            // The operation numbered 10 also has its total-in quantity set to its oprqty. Its base
            // quantity is converted through the plan's unit map.
            if ("10".equals(srcObj.getString("oprno"))) {
                srcObj.set("oprtotalinqty", srcObj.get("oprqty"));
                srcObj.set("oprtotalinbaseqty", OprUnitHelper.getBaseQty(OprUnitHelper.getManftechMap(manftech, srcObj), srcObj.getBigDecimal("oprqty")));
            }

        }

        // The process sequence aggregates must be recomputed after the operation times and
        // quantities above, or they would keep the earlier values.
        for (int j = 0; j < proentryentity.size(); j++) {
            updateProentry(manftech, proentryentity, j);
        }

        // The formula helper takes a set, so the single plan is wrapped in a one-element HashSet.
        ManuftechCreateBillUtil.runFormula(new HashSet<DynamicObject>() {{
            add(manftech);
        }}, manuftechType);
    }

    /**
     * Pushes purchase order bills from plan operations using a map of order entry id to base
     * quantity. The entries are resolved to the operations they reference, and each pushed line
     * gets that quantity with the unit and auxiliary quantities recomputed.
     */
    @Override
    public void createOmPurOrderBill(Map<Long, BigDecimal> data) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("pm_om_purorderbill");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("pm");
        pushArgs.setRuleId("1429047695619680256");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(16);
        data.forEach((k, v) -> {
            // Keeps entries with a quantity of zero or more: 0 and 5 pass, and -2 is dropped.
            if (BigDecimal.ZERO.compareTo(v) <= 0) {
                ids.add(k);
            }
        });
        // Order entries that reference no operation drop out here. If none remain, the method
        // returns without pushing or saving anything.
        Map<Long, Long> orderEntry = getMftFetchEntryByOrderEntry(ids, "pom_mftorder");
        if (CollectionUtils.isEmpty(orderEntry.values())) {
            return;
        }
        // Rekeys the quantities from order entry id to oprentryid, because the pushed lines carry
        // oprentryid. For example, entry 11 with quantity 5 whose operation is 77 becomes 77 with
        // quantity 5.
        Map<Long, BigDecimal> param = new HashMap<>(16);
        data.forEach((k, v) -> orderEntry.forEach((k1, v1) -> {
            if (Objects.equals(k, k1)) {
                param.put(v1, v);
            }
        }));
        // Each operation id is paired with its plan id, and one selected row is added per
        // operation.
        Map<Long, Long> mftFetch = getMftFetch(Sets.newHashSet(orderEntry.values()), "sfc_manftech");
        mftFetch.forEach((k, v) -> {
            ListSelectedRow srcBill = new ListSelectedRow(v);
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(k);
            selectedRows.add(srcBill);
        });
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if (ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9",
                            "mmc-sfc-mservice", new Object[0]).equals(billReport.getFailMessage())) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用。", "MftOrderTechnicsCreateBillServiceImpl_10",
                                "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败，失败原因：%1$s",
                    "MftOrderTechnicsCreateBillServiceImpl_5",
                    "mmc-sfc-mservice", new Object[0]), errMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pm_om_purorderbill");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (CollectionUtils.isNotEmpty(targetBillObjs)) {
            for (DynamicObject object : targetBillObjs) {
                DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("billentry");
                for (DynamicObject obj : dynamicObjectCollection) {
                    // The base quantity comes from the rekeyed map by the line's oprentryid. A
                    // line with no entry there gets null.
                    obj.set("baseqty", param.get(obj.getLong("oprentryid")));
                    // The order quantity is converted from the base quantity only when the unit,
                    // the base unit and the material are all present. The auxiliary quantity comes
                    // from this class's changeUntAndQty, as in the overload below, but without the
                    // reset to zero first, so a material that does not convert leaves it null.
                    if (obj.getDynamicObject("unit") != null
                            && obj.getDynamicObject("baseunit") != null
                            && obj.getDynamicObject("materialmasterid") != null) {
                        BigDecimal qty = UnitConvertHelper.calculateNewQty(param.get(obj.getLong("oprentryid")),
                                obj.getDynamicObject("unit") == null ? null : Long.valueOf(obj.getDynamicObject("unit").getLong("id")),
                                obj.getDynamicObject("baseunit") == null ? null : Long.valueOf(obj.getDynamicObject("baseunit").getLong("id")),
                                obj.getDynamicObject("materialmasterid") == null ? null : Long.valueOf(obj.getDynamicObject("materialmasterid").getLong("id")),
                                new StringBuilder());
                        obj.set("qty", qty);
                        obj.set("auxqty", changeUntAndQty(obj, obj.getDynamicObject("materialmasterid"), obj.getDynamicObject("auxunit"), "baseqty", "baseunit", "auxqty"));
                    }
                }
            }
            // All target bills are saved in one operation with the default plan options, and a
            // failure throws with the detail text.
            OperationResult saveResult = operate("save",
                    "pm_om_purorderbill",
                    targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]));
            if (!saveResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_0",
                        "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
            }
        }

    }

    /**
     * Variant that receives, for each order entry, the rows of the bills being posted. It sums
     * their billentry.baseqty values for the lines and copies further fields using
     * propertiesMapping, whose key is the source row key and whose value names the target field.
     */
    @Override
    public void createOmPurOrderBill(Map<Long, List<Map<String, Object>>> res, Map<String, String> propertiesMapping) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("sfc_manftech");
        pushArgs.setTargetEntityNumber("pm_om_purorderbill");
        pushArgs.setHasRight(true);
        pushArgs.setAppId("pm");
        pushArgs.setRuleId("1429047695619680256");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(10);
        Set<Long> ids = new HashSet<>(16);

        // 汇总各生产任务分录的入库基本数量，合计非负的分录参与下推
        for (Map.Entry<Long, List<Map<String, Object>>> longListEntry : res.entrySet()) {
            List<Map<String, Object>> value = longListEntry.getValue();
            if (value == null || value.size() == 0) {
                continue;
            }
            // The row quantities are summed per order entry, and entries with a non-negative total
            // are pushed. For example, rows of 3 and -1 give 2, which is pushed.
            BigDecimal baseSumQty = BigDecimal.ZERO;
            for (Map<String, Object> stringObjectMap : value) {
                baseSumQty = baseSumQty.add((BigDecimal) stringObjectMap.get("billentry.baseqty"));
            }
            if (BigDecimal.ZERO.compareTo(baseSumQty) <= 0) {
                ids.add(longListEntry.getKey());
            }
        }
        // Same resolution as the other overload: order entry ids become operation ids, and the
        // method returns when none reference an operation.
        Map<Long, Long> orderEntry = getMftFetchEntryByOrderEntry(ids, "pom_mftorder");
        if (CollectionUtils.isEmpty(orderEntry.values())) {
            return;
        }
        // The source rows are rekeyed from order entry id to oprentryid, to be found from each
        // pushed line.
        Map<Long, List<Map<String, Object>>> paramMap = new HashMap<>();
        res.forEach((k, v) -> orderEntry.forEach((k2, v2) -> {
            if (Objects.equals(k, k2)) {
                paramMap.put(v2, v);
            }
        }));
        Map<Long, Long> mftFetch = getMftFetch(Sets.newHashSet(orderEntry.values()), "sfc_manftech");
        mftFetch.forEach((k, v) -> {
            ListSelectedRow srcBill = new ListSelectedRow(v);
            srcBill.setEntryEntityKey("oprentryentity");
            srcBill.setEntryPrimaryKeyValue(k);
            selectedRows.add(srcBill);
        });
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            StringBuilder errMessage = new StringBuilder();
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    errMessage.append(billReport.getFailMessage());
                    if (ResManager.loadKDString("无匹配规则", "MftOrderTechnicsCreateBillServiceImpl_9",
                            "mmc-sfc-mservice", new Object[0]).equals(billReport.getFailMessage())) {
                        errMessage.append(ResManager.loadKDString("或原始转换规则被禁用。", "MftOrderTechnicsCreateBillServiceImpl_10",
                                "mmc-sfc-mservice", new Object[0]));
                    }
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("下推失败，失败原因：%1$s",
                    "MftOrderTechnicsCreateBillServiceImpl_5",
                    "mmc-sfc-mservice", new Object[0]), errMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("pm_om_purorderbill");
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if (CollectionUtils.isNotEmpty(targetBillObjs)) {
            for (DynamicObject object : targetBillObjs) {
                DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("billentry");
                for (DynamicObject obj : dynamicObjectCollection) {
                    // The rows behind one pushed line are read by its oprentryid. Null quantities
                    // count as zero in this sum.
                    List<Map<String, Object>> mftmanbillentrys = paramMap.get(obj.getLong("oprentryid"));
                    BigDecimal baseqty = BigDecimal.ZERO;
                    for (Map<String, Object> mftmanbillentry : mftmanbillentrys) {
                        BigDecimal rowBaseQty = (BigDecimal) (mftmanbillentry.get("billentry.baseqty") == null ?
                                BigDecimal.ZERO : mftmanbillentry.get("billentry.baseqty"));
                        baseqty = baseqty.add(rowBaseQty);
                    }

                    obj.set("baseqty", baseqty);
                    if (obj.getDynamicObject("unit") != null
                            && obj.getDynamicObject("baseunit") != null
                            && obj.getDynamicObject("materialmasterid") != null) {
                        BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty,
                                obj.getDynamicObject("unit") == null ? null : Long.valueOf(obj.getDynamicObject("unit").getLong("id")),
                                obj.getDynamicObject("baseunit") == null ? null : Long.valueOf(obj.getDynamicObject("baseunit").getLong("id")),
                                obj.getDynamicObject("materialmasterid") == null ? null : Long.valueOf(obj.getDynamicObject("materialmasterid").getLong("id")),
                                new StringBuilder());
                        obj.set("qty", qty);
                        // The auxiliary quantity is reset to zero first, because changeUntAndQty
                        // returns null and leaves the field unchanged when the material does not
                        // convert.
                        obj.set("auxqty", BigDecimal.ZERO);
                        obj.set("auxqty", changeUntAndQty(obj, obj.getDynamicObject("materialmasterid"), obj.getDynamicObject("auxunit"), "baseqty", "baseunit", "auxqty"));
                    }
                    // With a single source row, each mapped value is copied straight from that
                    // row. A mapping whose key is missing from the row sets null.
                    if (mftmanbillentrys.size() == 1) {
                        Set<Map.Entry<String, String>> entries = propertiesMapping.entrySet();
                        Map<String, Object> stringObjectMap = mftmanbillentrys.get(0);
                        for (Map.Entry<String, String> entry : entries) {
                            String property = entry.getKey();
                            String value = entry.getValue();
                            // Target names starting with billentry. go to the pushed line's field
                            // after the dot. Any other dotted name is ignored, and an undotted
                            // name is set on the bill header. For example, billentry.remark sets
                            // the line field remark.
                            if (value.contains(".")) {
                                String[] split = value.split("\\.");
                                if (split.length > 0 && "billentry".equals(split[0])) {
                                    int i = value.indexOf('.');
                                    // A name that ends in the dot, such as billentry., has no
                                    // field after it and is skipped.
                                    if (i == value.length() - 1) {
                                        continue;
                                    }
                                    String strProperties = value.substring(i + 1, value.length());
                                    obj.set(strProperties, stringObjectMap.get(property));
                                }

                            } else {
                                // A header field set from a line's row is written again by each
                                // later line of the same bill, so the last line processed wins.
                                object.set(value, stringObjectMap.get(property));
                            }
                        }
                    }

                    // With several source rows, an extension plugin chooses the value of each
                    // mapped property from all rows. The first returned value is used, and
                    // properties for which it returns nothing are skipped.
                    if (mftmanbillentrys.size() > 1) {
                        MftInBillAuditAutoPushPurOrderSelectPropertiesExt mftInBillAuditAutoPushPurOrderSelectPropertiesExt = new MftInBillAuditAutoPushPurOrderSelectPropertiesExtImpl();
                        PluginProxy<MftInBillAuditAutoPushPurOrderSelectPropertiesExt> selectPropertiesExt = PluginProxy.create(mftInBillAuditAutoPushPurOrderSelectPropertiesExt, MftInBillAuditAutoPushPurOrderSelectPropertiesExt.class, "POM_MFTMANUINBILL_SELECTPROPERTIES_EXT", null);

                        for (Map.Entry<String, String> entryset : propertiesMapping.entrySet()) {
                            String property = entryset.getKey();
                            String value = entryset.getValue();
                            List<Object> objects = selectPropertiesExt.callReplaceIfPresent(ext -> {
                                        if (ext != null) {
                                            return ext.selectProperties(property, mftmanbillentrys);
                                        } else {
                                            return null;
                                        }
                                    }
                            );
                            if (objects.size() < 1) {
                                continue;
                            }
                            if (value.contains(".")) {
                                String[] split = value.split("\\.");
                                if (split.length > 0 && "billentry".equals(split[0])) {
                                    int i = value.indexOf('.');
                                    if (i == value.length() - 1) {
                                        continue;
                                    }

                                    String strProperties = value.substring(i + 1, value.length());
                                    obj.set(strProperties, objects.get(0));
                                }

                            } else {
                                object.set(value, objects.get(0));
                            }
                        }
                    }
                }
            }

            OperationResult saveResult = operate("save",
                    "pm_om_purorderbill",
                    targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]));
            if (!saveResult.isSuccess()) {
                throw new KDBizException(String.format(ResManager.loadKDString("保存失败，失败原因：%1$s", "MftOrderTechnicsCreateBillServiceImpl_0",
                        "mmc-sfc-mservice", new Object[0]), OrderOpUtils.getErrDetail(saveResult)));
            }
        }

    }

    /**
     * Recomputes and stores the auxiliary quantity from the base quantity for materials with unit
     * conversion direction A or C. It returns the stored value, or null when there is no material
     * or the direction is different. In that case the field is left as it was.
     */
    public BigDecimal changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxptyUnit,
                                      String baseQtyFieldName, String baseUnitFieldName, String qtyUnit2ndFieldName) {
        BigDecimal qtyUnit2nd = null;
        if (null != material) {
            StringBuilder spBuilder = new StringBuilder();
            // Only the missing conversion properties are requested. When either is absent, the
            // material is reloaded from the bd_material cache with just those fields.
            if (!material.containsProperty("auxptyunit")) {
                spBuilder.append("auxptyunit");
            }
            if (!material.containsProperty("unitconvertdir")) {
                if (spBuilder.length() > 0) {
                    spBuilder.append(",");
                }
                spBuilder.append("unitconvertdir");
            }
            if (spBuilder.length() > 0) {
                material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material", spBuilder.toString());
            }
            String unitConvertDir = material.getString("unitconvertdir");
            boolean isConvert = "A".equals(unitConvertDir) || "C".equals(unitConvertDir);
            if (isConvert) {
                BigDecimal baseQty = entry.getBigDecimal(baseQtyFieldName);
                DynamicObject baseUnit = entry.getDynamicObject(baseUnitFieldName);
                // A zero base quantity stores and returns zero without looking up a conversion.
                if (BigDecimal.ZERO.compareTo(baseQty) == 0) {
                    entry.set(qtyUnit2ndFieldName, BigDecimal.ZERO);
                    return BigDecimal.ZERO;
                }
                // Converts from the entry's base unit to the given auxiliary unit.
                qtyUnit2nd = getDesQtyConv(material, baseUnit, baseQty, auxptyUnit);
                entry.set(qtyUnit2ndFieldName, qtyUnit2nd);
            }
        }
        return qtyUnit2nd;
    }


    /**
     * Converts a quantity between two units of a material. A missing argument or a zero quantity
     * gives zero, equal units return the quantity unchanged, and otherwise the material's
     * conversion ratio is applied at the target unit's precision.
     */
    public BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null
                || srcQty == null || srcQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) (material.getPkValue()),
                (Long) (srcUnit.getPkValue()),
                (Long) (desUnit.getPkValue()));
        // A missing conversion, a zero numerator or an empty precision-account value all fall
        // through to zero, rather than returning the unconverted quantity.
        if (muConv != null && muConv.getInt("numerator") != 0) {
            int precision = desUnit.getInt("precision");
            String precisionAccount = desUnit.getString("precisionaccount");
            // The quantity is multiplied by the numerator and divided by the denominator, at the
            // target unit's precision and with the rounding mode from PrecisionAccountEnum. For
            // example, 10 with ratio 1/3 at precision 2 gives 3.33 or 3.34 depending on that mode.
            if (StringUtils.isNotEmpty(precisionAccount)) {
                return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                        .divide(new BigDecimal(muConv.getInt("denominator")), precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Submits and then audits every bill of the given entity that matches the filter, with rights
     * assumed and warnings and interaction suppressed. A blank entity name falls back to
     * sfc_manftech.
     */
    @Override
    public void audittechnis(QFilter technisqfilter, String entitynum) {

        if (technisqfilter == null) {
            return;
        }
        String manftechName = "sfc_manftech";
        logger.info("audittechnis-----entitynum---" + entitynum);
        if (!StringUtils.isBlank(entitynum)) {
            manftechName = entitynum;
        }
        Set<Object> technisIds = new HashSet<>(16);
        // Only ids are read, and they are collected into a set, so each bill is passed once.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MftOrderTechnicsCreateBillUtil.audittechnis", manftechName, "id", new QFilter[]{technisqfilter}, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                technisIds.add(row.get("id"));
            }
        }
        // With no matching bill, neither operation runs.
        if (technisIds.isEmpty()) {
            return;
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        // Audit follows submit on the same ids, even if submit failed for some of them. Both
        // results are only logged, and neither failure reaches the caller.
        OperationResult submit = OperationServiceHelper.executeOperate("submit", manftechName,
                technisIds.toArray(), operateOption);
        logger.info("audittechnis-----submit.isSuccess---" + submit.isSuccess());
        OperationResult audit = OperationServiceHelper.executeOperate("audit", manftechName,
                technisIds.toArray(), operateOption);
        logger.info("audittechnis-----audit.isSuccess---" + audit.isSuccess());

    }
}
