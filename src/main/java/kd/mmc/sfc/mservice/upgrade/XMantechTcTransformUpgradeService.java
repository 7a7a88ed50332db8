/*
 * Copies rows from four source tables into matching target tables on the "scm" route, with the
 * same column list on both sides. For each pair, existTableAndNeedTransform must first confirm
 * both tables exist and the target is empty, and then a single INSERT ... SELECT runs. The pairs
 * are independent: a false check skips only that copy, and the result is always reported as
 * successful, with each pair's decision in the log.
 */
package kd.mmc.sfc.mservice.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description: T_POM_MFTORDERENTRY_M_TC到T_POM_XMFTORDERENTRY_M_TC
 * T_POM_MFTORDERENTRY_M_WB到T_POM_XMFTORDERENTRY_M_WB
 * T_POM_MFTORDERENTRY_M_LK到T_POM_XMFTORDERENTRY_M_LK
 *  T_POM_MANFTRELATIONENTRY到T_POM_XMANFTRELATIONENTRY
 *  表数据转移
 */
public class XMantechTcTransformUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();

        boolean tc = existTableAndNeedTransform("scm", "T_POM_MFTORDERENTRY_M_TC", "T_POM_XMFTORDERENTRY_M_TC");
        if (tc) {
            // Because the check required an empty target, rerunning after a successful copy finds
            // rows and skips, so nothing is copied twice.
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMFTORDERENTRY_M_TC(FID, FTBILLID, FTTABLEID,FTID,FSBILLID,FSTABLEID,FSID) SELECT FID, FTBILLID, FTTABLEID,FTID,FSBILLID,FSTABLEID,FSID FROM T_POM_MFTORDERENTRY_M_TC");
        }

        boolean wb = existTableAndNeedTransform("scm", "T_POM_MFTORDERENTRY_M_WB", "T_POM_XMFTORDERENTRY_M_WB");
        if (wb) {
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMFTORDERENTRY_M_WB(FID, FENTRYID, FSEQ,FRULEVERID,FRULEITEMID,FOPERATE,FSTABLEID,FSID,FSBILLID,FWRITEVALUE) SELECT FID, FENTRYID, FSEQ,FRULEVERID,FRULEITEMID,FOPERATE,FSTABLEID,FSID,FSBILLID,FWRITEVALUE FROM T_POM_MFTORDERENTRY_M_WB");
        }

        boolean lk = existTableAndNeedTransform("scm", "T_POM_MFTORDERENTRY_M_LK", "T_POM_XMFTORDERENTRY_M_LK");
        if (lk) {
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMFTORDERENTRY_M_LK(FID, FPKID, FSEQ,FSTABLEID,FSBILLID,FSID) SELECT FID, FPKID, FSEQ,FSTABLEID,FSBILLID,FSID FROM T_POM_MFTORDERENTRY_M_LK");
        }

        boolean entry = existTableAndNeedTransform("scm", "T_POM_MANFTRELATIONENTRY", "T_POM_XMANFTRELATIONENTRY");
        if (entry) {
            DB.execute(DBRoute.of("scm"),
                    "INSERT INTO T_POM_XMANFTRELATIONENTRY(FID, FSEQ, FRELATIONSEQ, FRELATIONNAME, FRELATIONPARSEQ, FRELATIONPARSEQNAME, FTRANSFERPROCESSNO, FTRANSFERPROCESSNAME, FTURNOUTPROCESSNO, FTURNOUTPROCESSNAME, FPARALLELRATION, FPLANTRANSFERTIME, FPLANTURNOUTTIME, FSOURCERELID, FPROCESSENTRYID) SELECT FID, FSEQ, FRELATIONSEQ, FRELATIONNAME, FRELATIONPARSEQ, FRELATIONPARSEQNAME, FTRANSFERPROCESSNO, FTRANSFERPROCESSNAME, FTURNOUTPROCESSNO, FTURNOUTPROCESSNAME, FPARALLELRATION, FPLANTRANSFERTIME, FPLANTURNOUTTIME, FSOURCERELID, FPROCESSENTRYID FROM T_POM_MANFTRELATIONENTRY");
        }
        // Success is set whatever the checks returned, so the flags are the only record of what
        // happened; for example, a run where only the TC target already held rows logs
        // tc=false,wb=true,lk=true,entry=true.
        upgradeResult.setSuccess(true);
        upgradeResult.setLog("data trans successfully.,tc=" + tc + ",wb=" + wb + ",lk=" + lk + ",entry=" + entry);
        return upgradeResult;
    }

    /**
     * Returns true only when both tables exist on the dbKey route and targetName has no rows; a
     * missing table on either side, or any row in the target, gives false.
     */
    private boolean existTableAndNeedTransform(String dbKey, String sourceName, String targetName) {
        //判断数据库中需要数据转移的原表和新表是否存在
        boolean oldExist = DB.exitsTable(DBRoute.of(dbKey), sourceName);
        boolean newExist = DB.exitsTable(DBRoute.of(dbKey), targetName);
        if (oldExist && newExist) {
            //判断新表是否存在数据，如果存在，不需要转移
            Long count = DB.query(DBRoute.of(dbKey), "SELECT COUNT(1) FROM " + targetName, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
                return 0L;
            });
            return count == 0L;
        }
        return false;
    }
}
