/*
 * Builds outsourced purchase orders from inbound bills whose entries belong to production orders
 * of an inner-process transaction type. It first collects the production order ids from every
 * bill's billentry, skipping im_mdc_mftreturnbill bills. Next it queries orderEntity for
 * transactiontype.isinnerprocess and keeps only entries of orders where that flag is true,
 * totalling their base quantity per production order entry. It then queries im_mdc_mftmanuinbill
 * rows for the kept entries, selecting the fixed fields plus the keys of propertiesMapping, and
 * groups the rows by production order entry. The groups and the mapping go to
 * MftOrderTechnicsCreateBillServiceImpl.createOmPurOrderBill.
 */
package kd.mmc.sfc.mservice.dtx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.sfc.mservice.MftOrderTechnicsCreateBillServiceImpl;

/**
 * <p>
 * Desc:根据入库单中内部委外订单的分录，自动生成委外采购订单
 */

public class CreateOmPurOrderBillServiceImpl extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        if (param != null) {
            CommonParam commonParam = (CommonParam) param;
            List<Long> ids = (List<Long>) commonParam.get("ids");
            String entityName = (String) commonParam.get("entityName");
            String orderEntityName = (String) commonParam.get("orderEntity");
            // The keys of this map become selected field paths, and the whole map is passed on to
            // order creation.
            Map<String, String> propertiesMapping = (Map<String, String>) commonParam.get("propertiesMapping");
            if (ids != null && StringUtils.isNotEmpty(entityName)) {
                // There is no KDBizException handling here, so every exception, business or not,
                // propagates unchanged.
                try (TXHandle h = TX.notSupported()) {
                    DynamicObject[] dataEntities = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
                    this.createOmPurOrderBill(dataEntities, propertiesMapping, orderEntityName);
                }
            }
        }
        return null;
    }

    private void createOmPurOrderBill(DynamicObject[] dataEntities, Map<String, String> propertiesMapping, String orderEntityName) {
        // 生产订单的id
        Set<Long> manubillids = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            String name = dataEntity.getDynamicObjectType().getName();
            // Return bills are skipped here and again in the second pass, so their entries never
            // contribute.
            if (!"im_mdc_mftreturnbill".equals(name)) {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    long manubillid = entry.getLong("manubillid");
                    manubillids.add(manubillid);
                }
            }
        }
        // 生产订单id--是否内部委外订单
        Map<Long, Boolean> mftOrderId_isinnerprocessMap = new HashMap<>(16);
        // The query is skipped when no ids were collected, so no IN filter is built over an empty
        // set.
        if (!manubillids.isEmpty()) {
            String algoKey = "query-pom_mftorder";
            String selects = "id,transactiontype.isinnerprocess";
            QFilter[] qfs = {new QFilter("id", "in", manubillids)};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, orderEntityName, selects, qfs, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    mftOrderId_isinnerprocessMap.put(next.getLong("id"), next.getBoolean("transactiontype.isinnerprocess"));
                }
            }
        }
        // 生产订单分录id--基本单位数量
        Map<Long, BigDecimal> manuentryid_baseQtyMap = new HashMap<>(16);
        List<Long> entryids = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            String name = dataEntity.getDynamicObjectType().getName();
            if (!"im_mdc_mftreturnbill".equals(name)) {
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    long manubillid = entry.getLong("manubillid");
                    Boolean isinnerprocess = mftOrderId_isinnerprocessMap.get(manubillid);
                    // Boolean.TRUE.equals also rejects orders the query did not return (null), so
                    // only confirmed inner-process orders pass.
                    if (Boolean.TRUE.equals(isinnerprocess)) {
                        // 仅处理内部委外的工序
                        long manuentryid = entry.getLong("manuentryid");
                        BigDecimal baseQty = entry.getBigDecimal("baseqty");
                        BigDecimal baseSumQty = manuentryid_baseQtyMap.get(manuentryid);
                        // These are inbound entry keys, which later filter the detail query, while
                        // the map below is keyed by production order entry.
                        entryids.add((Long) entry.getPkValue());
                        // Quantities are summed per production order entry; two entries of 5 and 3
                        // for the same entry give 8.
                        if (baseSumQty == null) {
                            manuentryid_baseQtyMap.put(manuentryid, baseQty);
                        } else {
                            manuentryid_baseQtyMap.put(manuentryid, baseSumQty.add(baseQty));
                        }
                    }
                }
            }
        }
        // 需要处理的生产订单分录id
        Set<Long> ids = manuentryid_baseQtyMap.keySet();
        //满足条件的结果集
        Map<Long, List<Map<String, Object>>> resMap = new HashMap<>();
        // The filter uses the inbound entry keys collected above, so the query returns one row per
        // kept entry, carrying the fields chosen by getSelectField.
        try (DataSet ds = QueryServiceHelper.queryDataSet("query_dataset", "im_mdc_mftmanuinbill", this.getSelectField(propertiesMapping), new QFilter[]{new QFilter("billentry.id", "in", entryids)}, null)) {
            String[] fieldNames = ds.getRowMeta().getFieldNames();
            while (ds.hasNext()) {
                // 名字 --> 值的map
                Row next = ds.next();
                Map<String, Object> rowValues = new HashMap<>(16);
                for (String fieldName : fieldNames) {
                    rowValues.put(fieldName, next.get(fieldName));
                }
                // A null manuentryid becomes 0, and that row is kept only if 0 is among the keys.
                Long manuentryid = next.getLong("billentry.manuentryid") == null ? 0 : next.getLong("billentry.manuentryid");
                if (!ids.contains(manuentryid)) {
                    continue;
                }
                // Rows are grouped into one list per production order entry, in the order the
                // dataset returns them.
                if (resMap.get(manuentryid) == null) {
                    List<Map<String, Object>> value = new ArrayList<>();
                    value.add(rowValues);
                    resMap.put(manuentryid, value);
                } else {
                    List<Map<String, Object>> value = resMap.get(manuentryid);
                    value.add(rowValues);
                    resMap.put(manuentryid, value);
                }
            }
        }
        //开始生成委外订单
        if (!resMap.isEmpty()) {
            MftOrderTechnicsCreateBillServiceImpl mftOrderTechnicsCreateBillService = new MftOrderTechnicsCreateBillServiceImpl();
            mftOrderTechnicsCreateBillService.createOmPurOrderBill(resMap, propertiesMapping);
        }
    }

    /**
     * Joins the fixed fields with the mapping keys; a mapping with the single key
     * billentry.material gives "billentry.manuentryid,billentry.baseqty,billentry.material".
     */
    private String getSelectField(Map<String, String> propertiesMapping) {
        StringJoiner sb = new StringJoiner(",");
        sb.add("billentry.manuentryid");
        sb.add("billentry.baseqty");
        Set<String> strings = propertiesMapping.keySet();
        for (String string : strings) {
            sb.add(string);
        }
        return sb.toString();
    }
}
