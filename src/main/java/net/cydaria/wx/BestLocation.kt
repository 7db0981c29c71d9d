/*
 * The device's best position for a storm report: one fresh fix, from GPS when it is on and from
 * the network otherwise, waited for at most 15 seconds; without one, the newest cached fix
 * (WatchService.lastKnown). Null without location permission or any fix.
 */
package net.cydaria.wx

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

@SuppressLint("MissingPermission")
internal suspend fun bestLocation(ctx: Context): Location? {
    if (!WatchService.hasLocation(ctx)) return null
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps = try { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) } catch (_: Exception) { false }
    val provider = if (gps) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
    val fresh = try {
        withTimeoutOrNull(15_000L) {
            suspendCancellableCoroutine<Location?> { cont ->
                val cancel = CancellationSignal()
                cont.invokeOnCancellation { cancel.cancel() }
                LocationManagerCompat.getCurrentLocation(lm, provider, cancel, ContextCompat.getMainExecutor(ctx)) {
                    if (cont.isActive) cont.resume(it)
                }
            }
        }
    } catch (_: Exception) {
        null
    }
    return fresh ?: WatchService.lastKnown(ctx)
}
