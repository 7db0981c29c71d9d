/*
 * Each location fix is passed to feed, which returns true only when driving flips. State persists
 * between calls in prev, the vote counters and the bearings until reset clears it. A fix's speed
 * comes from its reported value, from displacement across a long gap, or becomes zero after five
 * minutes without one. Other speedless fixes return false without replacing prev, except a first
 * fix, which becomes the baseline.
 */
package net.cydaria.wx

import android.location.Location
import kotlin.math.abs

/**
 * Infers driving from successive location fixes: two fast readings lock driving on, two slow
 * readings release it. A long gap between fixes with enough displacement counts as a speed too.
 */
class MotionTracker {
    var driving = false; private set
    var mph = 0.0; private set
    private var prev: Location? = null
    private var fastVotes = 0
    private var slowVotes = 0
    private var lastFastAt = 0L   // time of the last fast fix
    /** Heading of travel, from fix bearings above 5 m/s or displacement across a gap. */
    var bearing: Float? = null; private set
    /** Bearing of the last fast fix, used to spot a sharp turn between fast readings. */
    private var fastBearing: Float? = null

    /** True on the first fast reading while not yet driving. */
    val maybeDriving get() = !driving && fastVotes == 1

    fun reset() { prev = null; fastVotes = 0; slowVotes = 0; lastFastAt = 0L; driving = false; bearing = null; mph = 0.0; fastBearing = null }

    fun feed(loc: Location): Boolean {
        val p = prev
        // Equal timestamps are rejected as well.
        if (p != null && loc.time <= p.time) return false  // out-of-order/cached fix
        var speed: Double? =
            if (loc.hasSpeed() && loc.speed > 0 && loc.hasAccuracy() && loc.accuracy < 100f)
                loc.speed.toDouble() else null
        var gapBearing: Float? = null
        if (p != null) {
            val dt = (loc.time - p.time) / 1000.0
            val d = p.distanceTo(loc).toDouble()
            // Missing accuracy is taken as 500 m. For accuracies of 20 m and 30 m the jitter is
            // 100 m, so the 800 m floor decides.
            val jitter = ((if (p.hasAccuracy()) p.accuracy else 500f) +
                (if (loc.hasAccuracy()) loc.accuracy else 500f)) * 2.0
            // Example: 3000 m over 120 s gives 25 m/s, about 56 mph.
            if (dt >= 60 && d >= maxOf(800.0, jitter)) {
                // Dead reckoning through signal loss: no reported speed, but the
                // displacement between fixes IS speed — and travel direction.
                if (speed == null) { speed = d / dt; gapBearing = p.bearingTo(loc) }
                bearing = p.bearingTo(loc)
            } else if (speed == null) {
                // Five minutes or more with no usable speed counts as stopped and casts a slow
                // vote. Shorter gaps drop the fix.
                if (dt >= 300) speed = 0.0 else return false
            }
        }
        if (loc.hasBearing() && loc.hasSpeed() && loc.speed > 5f) bearing = loc.bearing
        prev = loc
        val s = speed ?: return false
        // Converts m/s to mph.
        mph = s * 2.23694
        val was = driving
        if (s >= 6.7) {  // ~15 mph
            // A swing over 100° between a dead-reckoned fast fix and the last fast bearing
            // restarts the vote.
            val fb = fastBearing
            val wild = gapBearing != null && fb != null &&
                abs(((gapBearing - fb) % 360 + 540) % 360 - 180) > 100
            fastVotes = if (wild) 1 else fastVotes + 1; slowVotes = 0
            fastBearing = gapBearing ?: if (loc.hasBearing()) loc.bearing else null
            lastFastAt = loc.time
        }
        else if (s < 2.2) { slowVotes += 1; fastVotes = 0; fastBearing = null }  // ~5 mph: creeping counts as stopped
        // No fast fix for 25 minutes while driving: release the lock.
        if (driving && lastFastAt > 0 && loc.time - lastFastAt > 25 * 60_000L) slowVotes = 2
        if (!driving && fastVotes >= 2) driving = true   // lock: 2 fast readings
        if (driving && slowVotes >= 2) { driving = false; bearing = null }
        return was != driving
    }
}
