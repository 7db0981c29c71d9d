/*
 * Takes a fresh device position in the background, posts it to the server and stores the returned
 * conditions. The gap between fixes depends on current conditions and power state.
 */
package net.cydaria.wx

import android.content.Context
import android.location.Location

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

object BackgroundLocation {
    private const val MIN = 60_000L

    /**
     * Fast conditions keep 15 minutes even on low power; low power, or calm weather in adaptive
     * mode, stretches the gap to 120 minutes.
     */
    fun gapMs(ctx: Context, p: Prefs): Long {
        val ps = PowerState.read(ctx)
        return when {
            Conditions.fast(p) -> 15 * MIN
            ps.lowPower -> 120 * MIN
            p.adaptive && Conditions.calm(p) -> 120 * MIN
            else -> 15 * MIN
        }
    }

    fun check(ctx: Context, p: Prefs) {
        if (!WatchService.hasLocation(ctx)) return
        if (AppClose.isClosed(ctx)) return
        val now = System.currentTimeMillis()
        // One minute of slack lets a slightly early run still fire, so a 15-minute gap accepts 14
        // minutes since the last fix.
        if (now - p.bgLocationAt < gapMs(ctx, p) - MIN) return
        var loc: Location? = null
        try {
            val client = LocationServices
                .getFusedLocationProviderClient(ctx)
            loc = Tasks.await(
                client.getCurrentLocation(
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                    null),
                30, TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
        // Falls back to the last known position; with neither, nothing is sent.
        if (loc == null) loc = WatchService.lastKnown(ctx) ?: return
        try {
            val r = Api(p).postLocationBlocking(loc.latitude, loc.longitude,
                if (loc.hasAccuracy()) loc.accuracy else null)
            if (r != null) Conditions.save(p, r)
            // The timestamp moves only after a successful post, so a failed attempt retries on the
            // next check.
            p.bgLocationAt = now
            if (WatchService.neededInBackground(ctx)) WatchService.start(ctx)
        } catch (_: Exception) {
        }
    }
}
