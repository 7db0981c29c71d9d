/*
 * Checks MotionTracker's driving state with hand-built fixes at one fixed point that differ only
 * in time and speed. One fast fix only raises maybeDriving and a second confirms driving. One slow
 * fix keeps it and a second releases it. feed returns true on the fixes where driving flips.
 */
package net.cydaria.wx

import android.location.Location
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionTrackerTest {
    private fun fix(t: Long, mps: Float) = Location("gps").apply {
        time = t; latitude = 30.0; longitude = -97.0; speed = mps; accuracy = 10f
    }

    @Test fun twoFastFixesLockDrivingAndTwoSlowOnesReleaseIt() {
        val m = MotionTracker()
        assertFalse(m.feed(fix(1_000, 20f)))
        assertTrue(m.maybeDriving)
        assertTrue(m.feed(fix(2_000, 20f)))
        assertTrue(m.driving)
        m.feed(fix(3_000, 1f))
        assertTrue(m.driving)
        assertTrue(m.feed(fix(4_000, 1f)))
        assertFalse(m.driving)
    }

    @Test fun anOutOfOrderFixIsIgnored() {
        val m = MotionTracker()
        m.feed(fix(5_000, 20f))
        // The fix is older than the last one, so it returns false and cannot count toward driving.
        assertFalse(m.feed(fix(4_000, 20f)))
        assertFalse(m.driving)
    }
}
