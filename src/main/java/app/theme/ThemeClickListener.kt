/*
 * One-method callback; the id is in the range that ThemeUtils.getColorTheme reads back.
 */
package app.theme

/**
 * Receives the colour theme id (1 to 6) of a tapped theme row.
 */
interface ThemeClickListener {
    fun onThemeClick(colorTheme: Int)
}
