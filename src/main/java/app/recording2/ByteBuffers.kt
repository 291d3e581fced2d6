package app.recording2

import java.nio.ByteBuffer

class ByteBuffers {
    companion object {
        @JvmStatic
        fun copyBuffer(original: ByteBuffer): ByteBuffer {
            // Matches the original's capacity and its direct or heap kind.
            val copy: ByteBuffer =
                if (original.isDirect) ByteBuffer.allocateDirect(original.capacity()) else ByteBuffer.allocate(original.capacity())
            // put() reads the original from its position to its limit and leaves the original's
            // position at its limit.
            copy.put(original)
            copy.position(original.position())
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
