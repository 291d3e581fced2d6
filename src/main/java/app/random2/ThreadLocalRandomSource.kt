package app.random2

import app.random.AbstractRandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : AbstractRandomSource() {
    /**
     * The upper bound is exclusive, and ThreadLocalRandom throws unless from is less than until.
     */
    override fun nextInt2(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)

    // Looked up on every access so each thread gets its own instance
    override val random: Random
        get() = ThreadLocalRandom.current()
}
