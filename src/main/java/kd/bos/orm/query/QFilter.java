/*
 * Holds one immutable query condition made of a property name, a comparison operator string and a
 * value; toString joins the three with single spaces, giving for example "objecttype = sal_order".
 */
package kd.bos.orm.query;

/**
 * 查询条件：属性、比较符（=、!=、&lt;&gt;、&gt;、&gt;=、&lt;、&lt;=、like）与值
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
