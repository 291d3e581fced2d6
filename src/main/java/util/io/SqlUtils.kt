/*
 * Helpers for building SQL text with bound-parameter placeholders, plus a shared empty argument
 * array.
 */
@file:JvmName("SqlUtils")

package util.io

@JvmField
val EMPTY_ARGS = arrayOfNulls<String>(0)

fun newBuilder(): StringBuilder {
    return StringBuilder()
}

/**
 * A count of 3 gives "?,?,?", and a count of zero or less appends nothing.
 */
fun appendPlaceholders(b: StringBuilder, count: Int) {
    for (i in 0 until count) {
        b.append("?")
        if (i < count - 1) {
            b.append(",")
        }
    }
}
