// Stand-in for the master-data app's order-merge helper (kd.bd.mpdm, outside code): the plans of the merged orders and the push that merges them.
package kd.bd.mpdm.business.mftorder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class OrderMergeHelper {

    private static final String MANUFTECH = "sfc_manftech";

    /** The stored sfc_manftech plans whose manufactureorderid is one of the keys (order id -> order number). */
    public static DynamicObject[] queryManuftech(Map<Long, String> orderIds) {
        if (orderIds == null || orderIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(MANUFTECH,
                "id,billno,billstatus,manufactureorderid,mftentryseq,oprentryentity.id",
                new QFilter[]{new QFilter("manufactureorderid", "in", orderIds.keySet())});
    }

    /**
     * Sets the selected rows, the rule and the source and target entities on args and pushes. The
     * view (a form view in the platform) is not needed here.
     */
    public static ConvertOperationResult pushTo(Object view, List<ListSelectedRow> rows, String ruleId, String source,
                                                String target, PushArgs args) {
        args.setSelectedRows(rows);
        args.setRuleId(ruleId);
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        return ConvertServiceHelper.push(args);
    }
}
