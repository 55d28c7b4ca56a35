// Stand-in for the app runtime that hosts this module: its conversion of script values.
package com.konylabs.api.util;

public class CommonUtil {
    /** Converts value to type 0 Boolean, 1 Double or 2 String; null when it can't. */
    public static Object i(Object value, int type) {
        switch (type) {
            case 0:
                if (value instanceof Boolean) {
                    return value;
                }
                if ("true".equals(value) || "false".equals(value)) {
                    return Boolean.valueOf((String) value);
                }
                return null;
            case 1:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                if (value instanceof String) {
                    try {
                        return Double.valueOf(((String) value).trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return null;
            case 2:
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    return value.toString();
                }
                return null;
            default:
                return null;
        }
    }
}
