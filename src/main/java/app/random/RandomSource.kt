package app.random

import java.io.Serializable
import util.compat.PlatformRandom

/**
 * Base class for sources of random [Int] values.
 */
abstract class RandomSource {

    /**
     * Returns the next [Int] random value.
     */
    abstract fun nextInt3(): Int

    /**
     * Returns an [Int] made of [bound] random bits.
     */
    abstract fun nextBounded(bound: Int): Int

    /**
     * Returns the next [Int] random value in the bounds [from, until).
     */
    open fun nextInt2(from: Int, until: Int): Int {
        RandomUtils.checkRange(from, until)

        val n = until - from

        // n overflows when the span exceeds the Int range; Int.MIN_VALUE then means a span of
        // exactly 2^31, handled as a power of two.
        if (n > 0 || n == Int.MIN_VALUE) {
            val bits = n - 1
            // For a power-of-two span, take exactly log2(n) bits; for example, n = 8 uses 3 bits.
            return if ((n and bits) == 0) {
                val m = RandomUtils.log2(n)
                val r = nextBounded(m)
                from + r
            } else {
                while (true) {
                    // ushr(1) makes r non-negative before the modulo.
                    val r = nextInt3().ushr(1)

                    val result = r % n

                    // Overflow to negative marks r in the last partial block of n; rejecting it
                    // avoids modulo bias.
                    if (r - result + bits >= 0) {

                        return from + result
                    }
                }
            }
        } else {
            // The span is wider than Int can hold, so draw full Ints until one falls in range.
            while (true) {
                val r = nextInt3()
                if (r in from until until) return r
            }
        }
    }

    /**
     * Default instance that delegates to the platform's default [RandomSource].
     */
    companion object : RandomSource(), Serializable {

        override fun nextInt3(): Int {
            return defaultRandom.nextInt3()
        }

        override fun nextBounded(bound: Int): Int {
            return defaultRandom.nextBounded(bound)
        }

        override fun nextInt2(from: Int, until: Int): Int {
            return defaultRandom.nextInt2(from, until)
        }

        private val defaultRandom = PlatformRandom.instance.create()
    }

}
