/*
 * Lookups into the page's map that fall back to a default when a key is missing or unreadable.
 */
package io.dcloud.uniplugin.util;

import java.util.Map;

/**
 * 读取页面传来的JSON数据，数字可能是任意Number或数字字符串
 */
public class DataUtil {
    public static String getStringValue(Map<String, Object> data, String key, String defaultValue) {
        Object value = data.get(key);
        // Any non-null value is turned to text, so the number 3 becomes "3".
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static String getStringValue(Map<String, Object> data, String key) {
        return getStringValue(data, key, null);
    }

    public static int getIntValue(Map<String, Object> data, String key, int defaultValue) {
        Object value = data.get(key);
        if (value instanceof Number) {
            // Fractions are cut toward zero, e.g. 2.9 gives 2.
            return ((Number) value).intValue();
        }
        try {
            // Numeric strings parse the same way, "12.7" giving 12; a missing key becomes the text
            // "null", which fails to parse and yields defaultValue.
            return (int) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
