/*
 * List base whose companion offers index checks that throw IndexOutOfBoundsException for indexes
 * outside the list.
 */
package app.collections

internal abstract class ListBase<E>() : AbstractBase<E>(), List<E> {

    internal companion object IndexChecks {
        fun checkElementIndex(index: Int, size: Int) {
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        /**
         * A position index may equal size, which marks the end of the list, unlike an element
         * index.
         */
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        /**
         * Bounds are checked before order. So (6, 2, 5) passes both bounds checks and throws
         * IllegalArgumentException, while (0, 6, 5) throws IndexOutOfBoundsException.
         */
        fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            } else if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }
    }
}
