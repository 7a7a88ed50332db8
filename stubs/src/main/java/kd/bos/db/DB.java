// Stand-in for the platform's database access: H2 in memory, one database per route name; route "sys"
// holds the platform's own tables (BOTP tracker, mutex locks, permission grants).
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    private static final String[] SYS_TABLES = {
        "CREATE TABLE IF NOT EXISTS t_botp_billtracker (fstableid BIGINT, fsbillid BIGINT, fttableid BIGINT, ftbillid BIGINT)",
        "CREATE TABLE IF NOT EXISTS t_mutex_datalock (fobjectid VARCHAR(64), fentitykey VARCHAR(100), foperationkey VARCHAR(100))",
        "CREATE TABLE IF NOT EXISTS t_perm_roleperm (froleid VARCHAR(64), fappid VARCHAR(64), fentityid VARCHAR(100), fpermitemid VARCHAR(64))"
    };

    public static synchronized Connection connection(DBRoute route) {
        return CONNECTIONS.computeIfAbsent(route.getRouteKey().toLowerCase(), key -> {
            try {
                Connection c = DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
                if ("sys".equals(key)) {
                    try (Statement st = c.createStatement()) {
                        for (String ddl : SYS_TABLES) {
                            st.execute(ddl);
                        }
                    }
                }
                return c;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(1) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)",
                new Object[]{tableName}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * algoKey is ignored in this stub, and all rows are read into memory before the method
     * returns; the platform uses algoKey to name the dataset it gives back.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(route, sql.getSQL(), sql.getParams(), rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnLabel(i + 1).toLowerCase();
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    values.put(names[i], rs.getObject(i + 1));
                }
                rows.add(new Row(values));
            }
            return new DataSet(names, rows);
        });
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route).prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
