/*
 * Reads a long value from a parameter map whose values may be numbers or text.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.Map;

public class HRLongValueParseService {

    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    /** The value under the key as a Long (a number, or text such as "100"); null when missing or empty. */
    public Long getLongValueFromMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? null : Long.valueOf(value.toString().trim());
    }
}
