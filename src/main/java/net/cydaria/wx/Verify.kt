/*
 * Rate-limits callers process-wide: due() is true on the first call, then false until 1,800,000 ms
 * pass.
 */
package net.cydaria.wx

/** Throttle gate: [due] returns true at most once every 30 minutes,
 *  process-wide. */
object Verify {
    @Volatile private var last = 0L
    fun due(): Boolean {
        val now = System.currentTimeMillis()
        if (now - last < 30 * 60_000L) return false
        last = now
        return true
    }
}
