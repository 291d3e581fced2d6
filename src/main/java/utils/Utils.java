/*
 * A non-instantiable holder of static string helpers.
 */
package utils;

import android.text.TextUtils;

public final class Utils {

    private Utils() {
    }

    /** The position of value in values, or -1. */
    public static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            // TextUtils.equals treats two nulls as equal, so a null value matches a null entry;
            // the first match wins.
            if (TextUtils.equals(values[i], value)) return i;
        }
        return -1;
    }
}
