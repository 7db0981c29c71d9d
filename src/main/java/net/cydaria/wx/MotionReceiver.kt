/*
 * Turns each batch of activity transition events into Motion state: IN_VEHICLE enter or exit sets
 * driving, entering another movement kind clears it, and STILL enter or exit starts or clears
 * stillSince. After the batch it notifies WatchService once and starts the watch when a drive is
 * under way, the watch is stopped and a token exists.
 */
package net.cydaria.wx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

class MotionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        result.transitionEvents.forEach { ev ->
            val isEnter = ev.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER
            when (ev.activityType) {
                DetectedActivity.IN_VEHICLE -> Motion.set(isEnter)
                DetectedActivity.STILL ->
                    Motion.stillSince = if (isEnter) System.currentTimeMillis() else 0L
                // Entering any other motion kind means we're not in a car anymore.
                DetectedActivity.ON_BICYCLE, DetectedActivity.WALKING,
                DetectedActivity.ON_FOOT, DetectedActivity.RUNNING ->
                    if (isEnter) Motion.set(false)
            }
            // Entering any non-STILL activity ends the still period, including IN_VEHICLE.
            if (ev.activityType != DetectedActivity.STILL && isEnter) Motion.stillSince = 0L
        }
        WatchService.drivingChanged()
        // Start the watch if a drive began while it wasn't running.
        if (Motion.inVehicle == true && !WatchService.running() && Prefs(context).token != null)
            WatchService.start(context)
    }
}
