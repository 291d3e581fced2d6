/*
 * Supplies random values from the Random that its RandomHolder returns.
 */
package app.random

import java.util.Random

class NoopReporter : AbstractRandomSource() {
    private val randomHolder = RandomHolder()

    override val random: Random
        get() = randomHolder.get() as Random
}
