/*
 * Pairs a color-theme id with the attribute giving its swatch color.
 */
package app.theme

data class Theme(val id: Int, val color: Int)
