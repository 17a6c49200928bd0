/*
 * One result row whose values are read by zero-based position, in the query's field order.
 */
package kd.bos.algo;

/**
 * 数据集的一行，按查询字段的顺序取值
 */
public class Row {
    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }
}
