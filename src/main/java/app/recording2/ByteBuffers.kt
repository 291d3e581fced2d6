package app.recording2

import java.nio.ByteBuffer

class ByteBuffers {
    companion object {
        @JvmStatic
        fun copyBuffer(original: ByteBuffer): ByteBuffer {
            // Matches the original's capacity and its direct or heap kind.
            val copy: ByteBuffer =
                if (original.isDirect) ByteBuffer.allocateDirect(original.capacity()) else ByteBuffer.allocate(original.capacity())
            // The copy holds the bytes at the same offsets, up to the limit, with the same position
            // and limit; put() moves the original's position to its limit, so it is put back.
            val position = original.position()
            original.position(0)
            copy.put(original)
            original.position(position)
            copy.position(position)
            copy.limit(original.limit())
            copy.order(original.order())
            return copy
        }

        /**
         * True only if every bit of flags is set in value; zero flags always match.
         */
        @JvmStatic
        fun hasFlags(value: Int, flags: Int) = ((value and flags) == flags)
    }
}
