// Stand-in for the platform's query result: rows held in memory, iterated once.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final Iterator<Row> rows;

    public DataSet(String[] fieldNames, List<Row> rows) {
        this.rowMeta = new RowMeta(fieldNames);
        this.rows = rows.iterator();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * close does nothing in this stub, because its rows are already in memory; the platform's
     * DataSet frees the resources of the query when closed.
     */
    @Override
    public void close() {
    }
}
