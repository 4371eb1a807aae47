/*
 * Random source backed by ThreadLocalRandom, fetched on each call so each thread uses its own
 * generator; ranges include min and exclude max.
 */
package random

import randombase.BaseRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadRandom : BaseRandom() {
    override fun nextIntInRange(min: Int, max: Int): Int {
        return ThreadLocalRandom.current().nextInt(min, max)
    }
    override fun nextLongInRange(min: Long, max: Long): Long {
        return ThreadLocalRandom.current().nextLong(min, max)
    }
    override fun rng(): Random {
        return ThreadLocalRandom.current()
    }
}
