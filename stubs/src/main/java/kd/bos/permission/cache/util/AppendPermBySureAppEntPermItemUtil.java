// Stand-in for the platform's permission upgrade: grants in table t_perm_roleperm on route "sys".
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.model.PermResult;

public class AppendPermBySureAppEntPermItemUtil {

    /**
     * Each row is {app, entity, item, newApp, newEntity, newItem, ...}: every role holding the old
     * item on the old entity is granted the new item on the new entity, once. A row with a blank
     * app, entity or item is reported in info.
     */
    public static PermResult upgrade(List<Object[]> rows, StringBuilder info) {
        DBRoute sys = DBRoute.of("sys");
        boolean ok = true;
        for (Object[] row : rows) {
            if (blank(row[0]) || blank(row[1]) || blank(row[2]) || blank(row[3]) || blank(row[4]) || blank(row[5])) {
                info.append(String.format("blank app, entity or permission item in row %s-%s-%s;", row[0], row[1], row[2]));
                ok = false;
                continue;
            }
            List<String> roles = new ArrayList<>();
            SqlBuilder holders = new SqlBuilder().append("select froleid from t_perm_roleperm where fappid = ? and fentityid = ? and fpermitemid = ?",
                    row[0], row[1], row[2]);
            try (DataSet ds = DB.queryDataSet("perm-upgrade", sys, holders)) {
                for (Row r : ds) {
                    roles.add(r.getString("froleid"));
                }
            }
            for (String role : roles) {
                boolean granted = DB.query(sys, "select count(1) from t_perm_roleperm where froleid = ? and fappid = ? and fentityid = ? and fpermitemid = ?",
                        new Object[]{role, row[3], row[4], row[5]}, rs -> rs.next() && rs.getLong(1) > 0);
                if (!granted) {
                    DB.execute(sys, new SqlBuilder().append("insert into t_perm_roleperm (froleid, fappid, fentityid, fpermitemid) values (?, ?, ?, ?)",
                            role, row[3], row[4], row[5]));
                }
            }
        }
        return new PermResult(ok);
    }

    private static boolean blank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }
}
