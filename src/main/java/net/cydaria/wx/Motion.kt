/*
 * Keeps process-wide driving state fed by Play Services activity transitions. start registers
 * ENTER and EXIT for six activity types with a broadcast PendingIntent to MotionReceiver, which
 * writes back through set and stillSince. registered turns true only in the success listener, so
 * available stays false until registration is confirmed. stop unregisters with an identical
 * PendingIntent and always clears registered.
 */
package net.cydaria.wx

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

/**
 * Driving state from the Google Activity Transition API (Play Services).
 */
object Motion {
    /**
     * Stays null until the receiver first calls set, through an IN_VEHICLE event or an entry into
     * another movement kind.
     */
    @Volatile var inVehicle: Boolean? = null; private set  // null = unknown
    /** When [inVehicle] last changed. */
    @Volatile var changedAt: Long = 0; private set
    /** True once ActivityRecognition is actually registered. */
    @Volatile var registered = false; private set
    /** When the current still period started, or 0. */
    @Volatile var stillSince: Long = 0L; internal set
    /**
     * The ACTIVITY_RECOGNITION runtime permission exists only from API 29, so older devices count
     * as granted.
     */
    fun permitted(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACTIVITY_RECOGNITION) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
    /**
     * False on devices without Google Play services.
     */
    fun playServices(ctx: Context): Boolean = try {
        // Any exception from the availability check is reported as false instead of propagating.
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(ctx) ==
            com.google.android.gms.common.ConnectionResult.SUCCESS
    } catch (e: Exception) { false }

    /** True when driving detection can actually run on this device right now. */
    fun available(ctx: Context): Boolean = registered && permitted(ctx)
    private fun pending(ctx: Context): PendingIntent {
        // Must be mutable: the transition result is added to this intent on delivery.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The same request code and target every time let stop build a PendingIntent that matches
        // the one start registered.
        return PendingIntent.getBroadcast(ctx, 77, Intent(ctx, MotionReceiver::class.java), flags)
    }

    @SuppressLint("MissingPermission")
    fun start(ctx: Context) {
        // Clearing registered here keeps available false while permission or Play Services is
        // missing.
        if (!permitted(ctx) || !playServices(ctx)) { registered = false; return }  // no-op pre-grant / GMS-free
        val types = intArrayOf(
            DetectedActivity.IN_VEHICLE, DetectedActivity.WALKING, DetectedActivity.ON_FOOT,
            DetectedActivity.RUNNING, DetectedActivity.ON_BICYCLE, DetectedActivity.STILL,
        )
        // Each type gets an ENTER and an EXIT transition, giving 12 transitions for the 6 types.
        val transitions = types.flatMap { t ->
            listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .map { k -> ActivityTransition.Builder().setActivityType(t).setActivityTransition(k).build() }
        }
        try {
            ActivityRecognition.getClient(ctx)
                .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pending(ctx))
                .addOnSuccessListener { registered = true; WatchService.drivingChanged() }
                .addOnFailureListener { registered = false }
        } catch (e: Exception) { registered = false }
    }

    fun stop(ctx: Context) {
        try {
            // Skipped once the permission is revoked. Errors are swallowed so that registered is
            // still cleared below.
            if (permitted(ctx)) ActivityRecognition.getClient(ctx).removeActivityTransitionUpdates(pending(ctx))
        } catch (e: Exception) {}
        registered = false
    }

    /** Sets the driving state, stamping [changedAt] when it changes. */
    internal fun set(v: Boolean) {
        // changedAt moves only on a real change, so a repeated set(true) keeps the time the drive
        // began. A change from null to false stamps it too.
        if (inVehicle != v) { inVehicle = v; changedAt = System.currentTimeMillis() }
    }

    /** Marks the driving state as not in a vehicle. */
    fun leftVehicle() = set(false)
}
