/*
 * Queries on production orders and process plans shared by the plan services: the fields a plan
 * is loaded with, the order data of order entries (read by CheckManuOrderUtil), and the reporting
 * quantities and units of plan operations (read with OprUnitHelper).
 */
package kd.mmc.sfc.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单、工序计划查询工具类
 */
public class QueryOrderUtil {

    /** Keys of the maps of getOrderByEntryId and getMroOrderByEntryId: the selected fields. */
    public static final String ORDER_ID = "id";
    public static final String ORDER_BILLNO = "billno";
    public static final String ORDER_ENTRY_ID = "treeentryentity.id";
    public static final String ORDER_ENTRY_TASKSTATUS = "treeentryentity.taskstatus";
    public static final String ORDER_ENTRY_BIZSTATUS = "treeentryentity.bizstatus";

    /** Keys of the maps of getManftechByEntryId besides OprUnitHelper's unit keys. */
    public static final String OPR_TOTALOUTORDERBASEQTY = "oprentryentity.totaloproutorderbaseqty";
    public static final String OPR_TOTALREPORTBASEQTY = "oprentryentity.oprtotalreportbaseqty";

    private static final String ORDER_SELECT = String.join(",", ORDER_ID, ORDER_BILLNO, ORDER_ENTRY_ID,
            ORDER_ENTRY_TASKSTATUS, ORDER_ENTRY_BIZSTATUS);

    private static final String[] PLAN_HEAD = {"id", "billno", "billstatus", "org", "manufactureorderid",
            "mftentryseq", "transactiontype", "processroute", "workcard", "programme", "pageseq", "material",
            "baseunit", "qty", "baseqty", "planstarttime", "planfinishtime", "productionworkshop", "productline",
            "configuredcode", "tracknumber", "requiretype", "bdproject", "project", "wbs", "modifier", "modifytime"};
    private static final String[] PLAN_PROENTRY = {"id", "seq", "processseq", "processseqqty", "baseprocessseqqty",
            "processplanbegintime", "processplanendtime"};
    private static final String[] PLAN_OPRENTRY = {"id", "seq", "oprparent", "oprno", "oprstatus", "oprinvalid",
            "oprqty", "oprunit", "oprproductionqty", "oprplanbegintime", "oprplanfinishtime", "oprearliestbegintime",
            "oprlatestbegintime", "oprearliestfinishtime", "oprlatestfinishtime", "oprtotalinqty", "oprtotalinbaseqty",
            "totaloproutorderbaseqty", "oprtotalreportbaseqty", "oprmodifier", "oprmodifytime"};
    private static final String[] PLAN_ACTENTRY = {"id", "seq", "actplanbegintime", "actplanfinishtime",
            "actstandardformula", "actualqty"};

    /**
     * The fields a bill of the entity is loaded with. For the plan entities (sfc_manftech,
     * sfc_mromanuftech, prop_manftech) these are the header, process sequence, operation and
     * activity fields the plan services read and write; for any other entity id, billno and
     * billstatus.
     */
    public static String selectProperties(String entity) {
        if (!"sfc_manftech".equals(entity) && !"sfc_mromanuftech".equals(entity) && !"prop_manftech".equals(entity)) {
            return "id,billno,billstatus";
        }
        StringJoiner fields = new StringJoiner(",");
        for (String field : PLAN_HEAD) {
            fields.add(field);
        }
        addEntryFields(fields, "proentryentity", PLAN_PROENTRY);
        addEntryFields(fields, "oprentryentity", PLAN_OPRENTRY);
        addEntryFields(fields, "oprentryentity.actsubentryentity", PLAN_ACTENTRY);
        return fields.toString();
    }

    private static void addEntryFields(StringJoiner fields, String entry, String[] names) {
        for (String name : names) {
            fields.add(entry + "." + name);
        }
    }

    /**
     * pom_mftorder entry id -> that entry's order data, keyed by the selected fields: "id" (order
     * id), "billno", "treeentryentity.id", "treeentryentity.taskstatus",
     * "treeentryentity.bizstatus". Entry ids with no stored order are missing from the map.
     */
    public static Map<Long, Map<String, Object>> getOrderByEntryId(Set<Long> entryIds) {
        return queryOrderEntries("QueryOrderUtil.getOrderByEntryId", "pom_mftorder", entryIds);
    }

    /** As getOrderByEntryId, for the entries of pom_mroorder orders. */
    public static Map<Long, Map<String, Object>> getMroOrderByEntryId(Set<Long> entryIds) {
        return queryOrderEntries("QueryOrderUtil.getMroOrderByEntryId", "pom_mroorder", entryIds);
    }

    private static Map<Long, Map<String, Object>> queryOrderEntries(String algoKey, String entity, Set<Long> entryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (entryIds == null || entryIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter(ORDER_ENTRY_ID, "in", entryIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, ORDER_SELECT, new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                Long entryId = row.getLong(ORDER_ENTRY_ID);
                if (entryId == null) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>(8);
                data.put(ORDER_ID, row.get(ORDER_ID));
                data.put(ORDER_BILLNO, row.getString(ORDER_BILLNO));
                data.put(ORDER_ENTRY_ID, entryId);
                data.put(ORDER_ENTRY_TASKSTATUS, row.getString(ORDER_ENTRY_TASKSTATUS));
                data.put(ORDER_ENTRY_BIZSTATUS, row.getString(ORDER_ENTRY_BIZSTATUS));
                result.put(entryId, data);
            }
        }
        return result;
    }

    /**
     * sfc_manftech operation row id -> the row's outsourced and reported base quantities
     * ("oprentryentity.totaloproutorderbaseqty", "oprentryentity.oprtotalreportbaseqty", 0 when
     * empty) and the unit keys of kd.bd.mpdm.business.manuftech.OprUnitHelper: "material" and
     * "baseunit" (ids of the plan's material and base unit) and "oprunit" (id of the row's unit).
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (oprEntryIds == null || oprEntryIds.isEmpty()) {
            return result;
        }
        String select = String.join(",", "id", "material", "baseunit", "oprentryentity.id", "oprentryentity.oprunit",
                OPR_TOTALOUTORDERBASEQTY, OPR_TOTALREPORTBASEQTY);
        QFilter filter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("QueryOrderUtil.getManftechByEntryId", "sfc_manftech", select,
                new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                Long oprEntryId = row.getLong("oprentryentity.id");
                if (oprEntryId == null) {
                    continue;
                }
                Map<String, Object> data = new HashMap<>(8);
                data.put(OPR_TOTALOUTORDERBASEQTY, zeroIfNull(row.getBigDecimal(OPR_TOTALOUTORDERBASEQTY)));
                data.put(OPR_TOTALREPORTBASEQTY, zeroIfNull(row.getBigDecimal(OPR_TOTALREPORTBASEQTY)));
                // the keys of OprUnitHelper.getManftechMap
                data.put("material", row.getLong("material"));
                data.put("baseunit", row.getLong("baseunit"));
                data.put("oprunit", row.getLong("oprentryentity.oprunit"));
                result.put(oprEntryId, data);
            }
        }
        return result;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** An id as comparable text: numbers and numeric text by value (Long 5, Integer 5 and "5" alike), a reference by its id. */
    public static String idText(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        String text = id.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
