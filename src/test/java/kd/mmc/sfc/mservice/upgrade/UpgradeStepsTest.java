/*
 * Runs two upgrade services against scratch tables and checks what they write. The order-entry
 * transform copies rows from four source tables on the scm route into their X-named targets and
 * reports one flag per pair in its log. tables() rebuilds the pairs before each test, so each
 * transform test starts from two source rows and empty targets. The permission upgrade is checked
 * on the sys route's t_perm_roleperm table, where a role holding certain items on certain entities
 * is expected to receive further items exactly once.
 */
package kd.mmc.sfc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.sfc.mservice.upgrade.permission.PermissionItemUpgradeService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpgradeStepsTest {
    /**
     * scm holds the transform's tables and sys holds the permission table.
     */
    private static final DBRoute SCM = DBRoute.of("scm");
    private static final DBRoute SYS = DBRoute.of("sys");
    /** source table, target table, columns of the step's INSERT. */
    private static final String[][] PAIRS = {
        {"T_POM_MFTORDERENTRY_M_TC", "T_POM_XMFTORDERENTRY_M_TC", "FID,FTBILLID,FTTABLEID,FTID,FSBILLID,FSTABLEID,FSID"},
        {"T_POM_MFTORDERENTRY_M_WB", "T_POM_XMFTORDERENTRY_M_WB", "FID,FENTRYID,FSEQ,FRULEVERID,FRULEITEMID,FOPERATE,FSTABLEID,FSID,FSBILLID,FWRITEVALUE"},
        {"T_POM_MFTORDERENTRY_M_LK", "T_POM_XMFTORDERENTRY_M_LK", "FID,FPKID,FSEQ,FSTABLEID,FSBILLID,FSID"},
        {"T_POM_MANFTRELATIONENTRY", "T_POM_XMANFTRELATIONENTRY", "FID,FSEQ,FRELATIONSEQ,FRELATIONNAME,FRELATIONPARSEQ,"
                + "FRELATIONPARSEQNAME,FTRANSFERPROCESSNO,FTRANSFERPROCESSNAME,FTURNOUTPROCESSNO,FTURNOUTPROCESSNAME,"
                + "FPARALLELRATION,FPLANTRANSFERTIME,FPLANTURNOUTTIME,FSOURCERELID,FPROCESSENTRYID"},
    };

    /** Every table anew: each source with two rows, each target empty. */
    @BeforeEach
    void tables() {
        for (String[] pair : PAIRS) {
            // Each column becomes VARCHAR(64): "FID,FSEQ" turns into "FID VARCHAR(64),FSEQ
            // VARCHAR(64)", with the last column getting the appended suffix.
            String cols = pair[2].replace(",", " VARCHAR(64),") + " VARCHAR(64)";
            // Index 0 is the source and index 1 the target; both are dropped first, so no rows
            // from an earlier test remain.
            for (int t = 0; t < 2; t++) {
                DB.execute(SCM, "DROP TABLE IF EXISTS " + pair[t]);
                DB.execute(SCM, "CREATE TABLE " + pair[t] + " (" + cols + ")");
            }
            for (int r = 1; r <= 2; r++) {
                // Only FID is filled, with "1" and "2"; the other columns stay null.
                DB.execute(SCM, "INSERT INTO " + pair[0] + " (FID) VALUES (?)", new Object[]{String.valueOf(r)});
            }
        }
    }

    private static long count(DBRoute route, String sql, Object... args) {
        // Returns the first column of the first row, or -1 when the query returns no row.
        return DB.query(route, sql, args, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    private static long rows(String table) {
        return count(SCM, "SELECT COUNT(1) FROM " + table);
    }

    private static UpgradeResult transform() {
        return new XMantechTcTransformUpgradeService().afterExecuteSqlWithResult("1.0", "1", "scm", "x.sql");
    }

    @Test
    void transformCopiesEveryRowOfTheFourTables() {
        UpgradeResult result = transform();

        assertTrue(result.isSuccess());
        // Each flag tells whether that pair was copied; all four are true here because every
        // target starts empty.
        assertEquals("data trans successfully.,tc=true,wb=true,lk=true,entry=true", result.getLog());
        for (String[] pair : PAIRS) {
            assertEquals(2, rows(pair[1]), pair[1]);
            // FID "2" appearing exactly once shows each row was copied a single time.
            assertEquals(1, count(SCM, "SELECT COUNT(1) FROM " + pair[1] + " WHERE FID = ?", "2"));
        }
    }

    @Test
    void transformSkipsFilledTargetsAndMissingTables() {
        // The first run fills every target, so the second finds each one non-empty, reports false
        // for all four and still leaves two rows in each.
        transform();
        UpgradeResult again = transform();
        assertTrue(again.isSuccess());
        assertEquals("data trans successfully.,tc=false,wb=false,lk=false,entry=false", again.getLog());
        for (String[] pair : PAIRS) {
            assertEquals(2, rows(pair[1]), pair[1]);
        }

        // After a rebuild, one source (WB) and one target (relation entry) are dropped: both pairs
        // report false while the run still succeeds, and the other two pairs are copied.
        tables();
        DB.execute(SCM, "DROP TABLE T_POM_MFTORDERENTRY_M_WB");
        DB.execute(SCM, "DROP TABLE T_POM_XMANFTRELATIONENTRY");
        UpgradeResult missing = transform();
        assertTrue(missing.isSuccess());
        assertEquals("data trans successfully.,tc=true,wb=false,lk=true,entry=false", missing.getLog());
        // The WB target exists but stays empty because its source is gone.
        assertEquals(0, rows("T_POM_XMFTORDERENTRY_M_WB"));
    }

    private static void grant(String role, String entity, String item) {
        // The value order is role, app id, entity and permission item, matching the columns that
        // grants() filters on.
        DB.execute(SYS, "insert into t_perm_roleperm values (?, ?, ?, ?)", new Object[]{role, "0MBBHXN52LR4", entity, item});
    }

    private static long grants(String role, String entity, String item) {
        return count(SYS, "select count(1) from t_perm_roleperm where froleid = ? and fappid = ?"
                + " and fentityid = ? and fpermitemid = ?", role, "0MBBHXN52LR4", entity, item);
    }

    @Test
    void permissionUpgradeGrantsTheNewItemsOnceToTheHoldersOfTheOldOnes() {
        // A fresh role per run, so rows left in t_perm_roleperm by earlier runs do not change the
        // counts.
        String role = "R-UP-" + System.nanoTime();
        String other = role + "-other";
        grant(role, "sfc_outmanftechissue", "47150e89000000ac");
        grant(role, "sfc_manftech", "14+CYGHJI37K");
        grant(role, "sfc_manftech", "5179S654=X4L");
        // The other role holds an item that role also holds, but on a different entity, and must
        // receive nothing.
        grant(other, "sfc_processreportbill", "14+CYGHJI37K");

        UpgradeResult result = new PermissionItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        // A second run whose result is ignored; the counts below show it writes no duplicate.
        new PermissionItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");

        assertTrue(result.isSuccess());
        // The upgrade succeeds but reports the warning level.
        assertEquals("warning", result.getEl());
        assertEquals(1, grants(role, "sfc_outmanftechissue", "4730fc9f000004ae"));
        assertEquals(1, grants(role, "sfc_outmanftechissue", "4730fc9f000003ae"));
        assertEquals(1, grants(role, "sfc_manftech", "5179S654=X4L"));
        assertEquals(0, grants(role, "sfc_manftech", "517GD85N2LCL"));
        assertEquals(0, grants(other, "sfc_processreportbill", "517NZPCKS1M0"));
        // 3 granted rows + 2 new items = 5, so neither run wrote another item or a second copy for
        // the role.
        assertEquals(5, count(SYS, "select count(1) from t_perm_roleperm where froleid = ?", role));
    }
}
