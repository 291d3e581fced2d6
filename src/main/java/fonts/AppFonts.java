/*
 * One shared bold Typeface constant; the private constructor keeps the class from being
 * instantiated.
 */
package fonts;

import android.graphics.Typeface;

/**
 * The typeface of the app's sheet titles.
 */
public final class AppFonts {
    public static final Typeface typeface = Typeface.DEFAULT_BOLD;

    private AppFonts() {
    }
}
