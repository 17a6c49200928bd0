/*
 * Holds query result rows for iteration; close clears the list passed to the constructor, so
 * iterating after close yields no rows.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * 查询结果的行
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        rows.clear();
    }
}
