// Stand-in for the platform's table definition: one stable table id per entity (and entry) for the run.
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TableDefine {
    private static final Map<String, TableDefine> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(100000L);

    private final Long tableId;

    private TableDefine(Long tableId) {
        this.tableId = tableId;
    }

    /** The table of an entity, or of one of its entries when entryKey is given. */
    public static TableDefine of(String entity, String entryKey) {
        String key = entryKey == null ? entity : entity + "." + entryKey;
        return TABLES.computeIfAbsent(key, k -> new TableDefine(NEXT.incrementAndGet()));
    }

    public Long getTableId() {
        return tableId;
    }
}
