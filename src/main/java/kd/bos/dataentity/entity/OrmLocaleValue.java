/*
 * Keeps text per locale in insertion order but reads only the zh_CN entry. Text set for other
 * locales is stored but never returned by getLocaleValue or toString, and both return null when no
 * zh_CN entry exists.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 多语言文本：按语言存放，当前语言为 zh_CN
 */
public class OrmLocaleValue {
    private static final String LOCALE = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        values.put(LOCALE, localeValue);
    }

    public void setItem(String locale, String value) {
        values.put(locale, value);
    }

    public String getLocaleValue() {
        return values.get(LOCALE);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
