package app.random

import java.util.Random

/**
 * An abstract common implementation of [RandomSource] based
 * on a function that returns a [java.util.Random] instance.
 */
abstract class AbstractRandomSource : RandomSource() {

    abstract val random: Random

    override fun nextInt3(): Int {
        return random.nextInt()
    }

    /**
     * Draws one full Int and leaves reducing it to bound bits to RandomUtils.mix.
     */
    override fun nextBounded(bound: Int): Int {
        val r = random.nextInt()
        return RandomUtils.mix(r, bound)
    }

}
