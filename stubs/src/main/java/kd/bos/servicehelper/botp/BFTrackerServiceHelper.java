// Stand-in for the platform's BOTP tracker: reads t_botp_billtracker on route "sys".
package kd.bos.servicehelper.botp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.TableDefine;

public class BFTrackerServiceHelper {
    /** True when a saved bill was pushed from this bill. */
    public static boolean isPush(String entity, Long billId) {
        return DB.query(DBRoute.of("sys"), "select count(1) from t_botp_billtracker where fstableid = ? and fsbillid = ?",
                new Object[]{TableDefine.of(entity, null).getTableId(), billId}, rs -> rs.next() && rs.getLong(1) > 0);
    }
}
