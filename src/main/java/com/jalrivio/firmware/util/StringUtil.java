package com.jalrivio.firmware.util;

/**
 * Utilities for handling strings.
 */
public class StringUtil {

    /**
     * Returns true exactly when Integer.parseInt accepts the text, so null, "", "fe2" and numbers
     * out of int range give false.
     */
    public static boolean isInteger(String text) {
        if (text == null) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private StringUtil() {
    }
}
