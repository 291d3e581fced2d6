/*
 * Adds an extension lookup to File, read from its name.
 */
package app.files

import java.io.File

/**
 * Takes text after the last dot: "a.tar.gz" gives "gz"; dotless names return whole.
 */
fun File.extension(): String = name.substringAfterLast(".")
