/*
 * Static helpers used across the app: event and screen calls that only write to logcat, build and
 * SDK checks, unit and colour conversion, time and date formatting, file-name checks, and gain
 * text conversion. The gain helpers work together: getGainMode yields a decimal separator as an
 * int, and parseGain and formatGain take that value to read and write gain text in the same form.
 */
package app.audio;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import core.AppContext;
import recording.AnalyticsEvent;

/**
 * Analytics calls (written to the log only, nothing is sent) and the small static helpers that
 * go with them.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /** The flavour of this build: the full app, not "lite". */
    public static final String FLAVOR = "full";

    /** Longest file name, in UTF-8 bytes, that the file systems take. */
    private static final int MAX_FILE_NAME_BYTES = 255;

    private static final String RESERVED_FILE_NAME_CHARS = "/\\:*?\"<>|";

    public static void logEvent(AnalyticsEvent event) {
        Log.i(TAG, "event " + event);
    }

    public static void trackScreen(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static boolean isFlavor(String flavor) {
        return FLAVOR.equals(flavor);
    }

    public static boolean isSdkAtLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static float dpToPx(float dp, Context context) {
        // Multiplies by the display density, e.g. 16 dp at a density of 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getColor(int colorRes) {
        // Resolves against the shared AppContext.context, so callers need no Context.
        return ContextCompat.getColor(AppContext.context, colorRes);
    }

    /** Milliseconds as H:MM:SS. */
    public static String formatTime(long milliseconds) {
        return TimeFormatter.formatDuration(milliseconds);
    }

    /** Formats with Android's date-format letters (android.text.format.DateFormat), e.g. "hh-mm AA". */
    public static String formatDate(Date date, String pattern) {
        return DateFormat.format(pattern, date).toString();
    }

    /** Whole hours in a span of milliseconds. */
    public static long getHoursPart(long milliseconds) {
        // Integer division, e.g. 5,400,000 ms gives 1 hour.
        return milliseconds / 3600000L;
    }

    /** Minutes within the hour in a span of milliseconds. */
    public static long getMinutesPart(long milliseconds) {
        // Total minutes modulo 60, e.g. 5,400,000 ms is 90 minutes, giving 30.
        return (milliseconds / 60000L) % 60;
    }

    /** Not blank, not "." or "..", and free of characters file systems reserve. */
    public static boolean isValidFileName(String name) {
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below 0x20 are control characters such as tab or newline.
            if (c < 0x20 || RESERVED_FILE_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isFileNameLengthValid(String name) {
        // Counts encoded bytes, not characters: 128 copies of "ä" take 256 bytes and fail. A null
        // name throws NullPointerException.
        return name.getBytes(StandardCharsets.UTF_8).length <= MAX_FILE_NAME_BYTES;
    }

    /**
     * The gain mode is the decimal separator of the configuration locale: gain values are stored
     * as text written with it (for example "-2,5" under a German locale).
     */
    public static int getGainMode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The separator char widens to its int code, so it can be passed on and cast back to char
        // by parseGain and formatGain.
        return DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
    }

    /** Parses a gain written with the given decimal separator; NaN when it is no number. */
    public static float parseGain(String gain, int gainMode) {
        if (gain == null) {
            return Float.NaN;
        }
        try {
            // Swaps the separator for '.' before parsing, e.g. "-2,5" with ',' becomes "-2.5",
            // giving -2.5.
            return Float.parseFloat(gain.trim().replace((char) gainMode, '.'));
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /** Writes a gain with the given number of decimals and decimal separator. */
    public static String formatGain(float gain, int decimals, int gainMode) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
        // The root locale supplies all other symbols, so only the separator follows gainMode.
        symbols.setDecimalSeparator((char) gainMode);
        StringBuilder pattern = new StringBuilder("0");
        // With 0 decimals the pattern is "0" and no separator is written; 2 decimals give "0.00",
        // so -2.5 with ',' is written "-2,50".
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), symbols).format(gain);
    }
}
