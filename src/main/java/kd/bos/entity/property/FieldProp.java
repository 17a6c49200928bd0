/*
 * Column-backed property whose _Type_ string drives both value conversion and defaults.
 * createDefault converts DefValue when it is present and otherwise falls back to zero, false or an
 * empty multilingual value, or null for any other type. toDbValue flattens multilingual values to
 * text before they are written.
 */
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 存储在一列中的字段属性。_Type_ 决定值类型与默认值：LongProp、IntegerProp、CheckBoxProp、
 * DateTimeProp、MultiLangTextProp（列中存 zh_CN 文本），TextProp、ComboProp、BillStatusProp 为文本，
 * BasedataProp 存引用的 id；DefValue 为定义的默认值。
 */
public class FieldProp extends DynamicProperty {
    private final String propType;
    private final Object defValue;

    public FieldProp(String name, String alias, String propType, Object defValue) {
        super(name, alias);
        this.propType = propType;
        this.defValue = defValue;
    }

    @Override
    public Object createDefault() {
        // A DefValue from JSON is usually a string or a number, so it goes through convert like
        // any other input.
        if (defValue != null) {
            return convert(defValue);
        }
        // Types not listed, such as TextProp, DateTimeProp or BasedataProp, default to null.
        switch (propType) {
            case "LongProp":
                return 0L;
            case "IntegerProp":
                return 0;
            case "CheckBoxProp":
                return false;
            case "MultiLangTextProp":
                return new OrmLocaleValue();
            default:
                return null;
        }
    }

    @Override
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        // The trimmed text is used only for parsing; text types return the untrimmed toString.
        String text = value.toString().trim();
        switch (propType) {
            case "LongProp":
                // Example: Integer 5 becomes 5L and the string " 42 " becomes 42L; non-numeric
                // text throws NumberFormatException.
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "IntegerProp":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "CheckBoxProp":
                // Example: "TRUE" or "1" gives true, while "yes" or "0" gives false.
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
            case "DateTimeProp":
                // Strings must be in the Timestamp.valueOf form yyyy-[m]m-[d]d hh:mm:ss[.f...], or
                // IllegalArgumentException is thrown.
                return value instanceof Date ? value : Timestamp.valueOf(text);
            case "MultiLangTextProp":
                // A plain string becomes a locale value built from its text.
                return value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            case "TextProp":
            case "ComboProp":
            case "BillStatusProp":
                return value.toString();
            default:
                // BasedataProp and other unlisted types pass through unchanged.
                return value;
        }
    }

    /**
     * 写入列的值
     */
    public Object toDbValue(Object value) {
        // A multilingual value is written as the single string from getLocaleValue; anything else
        // is written as it is.
        return value instanceof OrmLocaleValue ? ((OrmLocaleValue) value).getLocaleValue() : value;
    }
}
