/*
 * One try block covers the server call, prefs update and service restart, so a failure at any step
 * leaves its error text in msgState.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.runtime.MutableState

// Save the ZIP as the location mode, apply the settings the server returns,
// restart the watch service and report the result in the message state.
internal suspend fun saveZipLocation(
    prefs: Prefs,
    ctx: Context,
    zipState: MutableState<String>,
    msgState: MutableState<String>
) {
    msgState.value = try {
        prefs.applyLocationMode(Api(prefs).setLocationMode("zip", zipState.value))
        WatchService.stop(ctx)
        WatchService.start(ctx)
        "Using ZIP ${prefs.zipCode} as your location. Your phone's location isn't read or shown."
    } catch (e: Exception) {
        // An exception with a null message falls back to the fixed text.
        e.message ?: "Couldn't save"
    }
}
