/*
 * Names a remote file plus extra data; equality and hashing use only name, so same-named files
 * with different extraData are equal.
 */
package app.cloud

class CloudFile(
    val name: String,
    val extraData: String
) {
    override fun equals(other: Any?): Boolean {
        return if (other is CloudFile) {
            name == other.name
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "CloudFile(name=$name, extraData=$extraData)"
    }
}
