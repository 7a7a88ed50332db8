/*
 * For each merge request, releases the mutex locks on the merged order, loads and checks the
 * process plans of its source orders, and pushes them through a conversion rule into an
 * sfc_manftech plan linked to the merged order and its entry. All requests run in one transaction.
 * Any exception marks that transaction for rollback and is rethrown. After the transaction closes,
 * the finally block deletes the conversion tracking rows recorded against the merged order that
 * was being processed.
 */
package kd.mmc.sfc.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.sfc.business.manuftech.ManuftecMergeChecker;
import kd.mmc.sfc.mservice.api.MergeOrderGenTechnicsService;

public class MergeOrderGenTechnicsServiceImpl implements MergeOrderGenTechnicsService {

	private static final Log logger = LogFactory.getLog(MergeOrderGenTechnicsServiceImpl.class);

	/**
	 * 参数 List<Map<String,Object>> key mergedOrderid ：合并号 targetEntryid ： 合并生成的子单录 srcOrderIds
	 * :Map<Long,String> key源单id value:源单编码 idNoMapping Map<Object,String> key 子单id
	 * value编号
	 */
	@Override
	public void genManuftech(List<Map<String, Object>> params) {
		logger.info("工单合并生成工序计划合并微服务开始");
		// 校验参数信息
		if (params == null || params.size() < 1) {
			// A null or empty list returns before a transaction is opened, so there is nothing to
			// roll back or clean up.
			return;
		}
		// 是否错误标识
		boolean isHasError = false;
		// The handle is closed in the finally block on every path.
		TXHandle txHandle = TX.required();
		String targetBillId = null;
		try {
			for (Map<String, Object> param : params) {

				// This is held outside the loop so the cleanup in finally uses the id of the
				// request that was being processed when the failure happened.
				targetBillId = (String) param.get("mergedOrderid");

				// 释放锁
				releaseLockData(targetBillId, "pom_mftorder");

				String targetEntryid = (String) param.get("targetEntryid");
				Map<Long, String> orderids = (Map<Long, String>) param.get("srcOrderIds");
				Map<Object, String> idNoMapping = (Map<Object, String>) param.get("idNoMapping");
				List<ListSelectedRow> selectedRows = new ArrayList<>(orderids.size());
				// This is the default conversion rule. If even one source plan has no operation
				// rows, the rule is switched for the whole request.
				String ruleid = "1492663584495258624";

				DynamicObject[] manuftechs = OrderMergeHelper.queryManuftech(orderids);
				ManuftecMergeChecker.checkManuftech(manuftechs, idNoMapping);
				for (DynamicObject manuftech : manuftechs) {
					ListSelectedRow selectedRow = new ListSelectedRow(manuftech.getPkValue());
					DynamicObjectCollection oprEntrys = manuftech.getDynamicObjectCollection("oprentryentity");
					if (oprEntrys == null || oprEntrys.size() < 1) {
						ruleid = "1503692842810241024";// 无工序行
					}
					selectedRows.add(selectedRow);
				}
				// When no plans are found, this request is skipped and the remaining requests go on.
				if (selectedRows.size() < 1) {
					continue;
				}
				PushArgs pushArgs = new PushArgs();
				pushArgs.setAutoSave(true);

				// The merged order id, its entry id and the JSON form of the selected rows are
				// passed to the conversion as custom parameters.
				pushArgs.addCustomParam("srcBillId", targetBillId);
				pushArgs.addCustomParam("srcBillEntryId", targetEntryid);
				// 最终需合并的源单id
				String selectedRowsStr = SerializationUtils.toJsonString(selectedRows);
				pushArgs.addCustomParam("selectedRows", selectedRowsStr);

				logger.info("工单合并生成工序计划合并微服务调用botp");

				ConvertOperationResult pushResult = OrderMergeHelper.pushTo(null, selectedRows, ruleid,
						"sfc_manftech", "sfc_manftech", pushArgs);
				// A failed push is turned into a KDBizException whose text comes from
				// dealConvertError. The catch below then rolls back and cleans up.
				if (!pushResult.isSuccess()) {
					StringBuilder er = dealConvertError(pushResult);
					throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，失败原因：%1$s",
							"MergeOrderGenTechnicsServiceImpl_0", "mmc-sfc-mservice", new Object[0]), er));
				}
				logger.info("工单合并生成工序计划合并微服务结束");
			}

		} catch (Exception exception) {
			logger.error("pushTechnics error :", exception);
			// The transaction is only marked here. The rollback takes effect when close runs in
			// finally, and the original exception still reaches the caller.
			txHandle.markRollback();
			isHasError = true;
			throw exception;
		} finally {
			txHandle.close();
			// The cleanup runs after close, on the sys route. It deletes tracker rows whose target
			// table is the sfc_manftech main table, whose source table is the pom_mftorder main
			// table, and whose source bill is the merged order.
			if (isHasError) {
				// 出错时清理单据关联记录
				TableDefine sMainTableId = EntityMetadataCache.loadMainTableDefine("pom_mftorder");
				TableDefine tMainTableId = EntityMetadataCache.loadMainTableDefine("sfc_manftech");
				SqlBuilder trackerSql = new SqlBuilder();
				trackerSql.append("delete from t_botp_billtracker where fttableid = ? ",
						new Object[] { tMainTableId.getTableId() });
				trackerSql.append(" and fstableid = ? ", new Object[] { sMainTableId.getTableId() });
				trackerSql.append(" and fsbillid = ?", new Object[] { Long.parseLong(targetBillId) });
				DB.execute(DBRoute.of("sys"), trackerSql);
			}
		}
	}

	/**
	 * Joins the overall message and the failure text of each failed source report. Blank text and
	 * the literal "null" are skipped. For example, message "E" with failed reports "a" and "b"
	 * gives "E:ab". A null result gives an empty builder.
	 */
	private StringBuilder dealConvertError(ConvertOperationResult pushResult) {
		StringBuilder er = new StringBuilder(50);
		if (pushResult == null) {
			return er;
		}
		String errMessage = pushResult.getMessage();
		// 注意：下推失败包含null字符串
		if (StringUtils.isNotEmpty(errMessage) && (!StringUtils.equals("null", errMessage))) {
			er.append(errMessage).append(':');
		}
		for (SourceBillReport billReport : pushResult.getBillReports()) {
			if (!billReport.isSuccess()) {
				String billMessage = billReport.getFailMessage();
				if (StringUtils.isNotEmpty(billMessage) && (!StringUtils.equals("null", billMessage))) {
					er.append(billMessage);
				}
			}
		}
		return er;
	}

	/**
	 * 释放锁
	 * 
	 * @param billId
	 * @param entityNumber
	 */
	public static void releaseLockData(String billId, String entityNumber) {
		// Looks up every lock row for this object id and entity key, then releases each one under
		// its own operation key. No rows means nothing is released. Try-with-resources closes the
		// data set even if a release throws.
		SqlBuilder bf = new SqlBuilder();
		bf.append(" Select foperationkey,fobjectid from t_mutex_datalock where ", new Object[0]);
		bf.append("fobjectid = ?", new Object[] { billId });
		bf.append(" and fentitykey = ? ", new Object[] { entityNumber });
		try (DataSet ds = DB.queryDataSet("mmc-batchSave-releaseLockData", DBRoute.of("sys"), bf);) {
			for (Row row : ds) {
				MutexHelper.release(entityNumber, row.getString("foperationkey"), row.getString("fobjectid"));
			}
		}
	}

}
