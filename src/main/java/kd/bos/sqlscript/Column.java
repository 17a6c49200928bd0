/*
 * A mutable holder for one result-set column's name, numeric type code and position; the fields
 * stay null or 0 until the setters fill them.
 */
package kd.bos.sqlscript;

/**
 * 结果集的列：列名、KSQL 类型与序号（从 1 开始）
 */
public class Column {
    private String name;
    private int type;
    private int index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
