// Stand-in for the platform's mutex locks: rows of t_mutex_datalock on route "sys".
package kd.bos.form.operate;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class MutexHelper {
    public static boolean release(String entityKey, String operationKey, String objectId) {
        DB.execute(DBRoute.of("sys"), new SqlBuilder().append(
                "delete from t_mutex_datalock where fentitykey = ? and foperationkey = ? and fobjectid = ?",
                entityKey, operationKey, objectId));
        return true;
    }
}
