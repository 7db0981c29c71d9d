/*
 * Runs two independent best-effort server checks, each filling a Compose state holder at most
 * once: a newer-release banner and a pending verify question. Each check is skipped when its state
 * is already set or its due gate declines, and any exception leaves the state untouched.
 */
package net.cydaria.wx

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Peek the backend's "what's new" feedback once and surface the
 * latest update (if any). If newer.value is already set, no-op so
 * re-keys don't re-fire the peek.
 */
suspend fun mainScreenCheck(
    prefs: Prefs,
    ctx: Context,
    newer: MutableState<JSONObject?>,
    verifyQ: MutableState<JSONObject?>,
) {
    if (newer.value == null && Updater.dueForCheck()) {
        try {
            val feedback = Api(prefs).whatsNew(BuildConfig.BUILD_NUMBER)
            // Only a "latest" object whose build exceeds the same BUILD_NUMBER sent in the request
            // is kept; build 88, or a missing build that optInt reads as 0, leaves newer null.
            feedback.optJSONObject("latest")
                ?.takeIf { it.optInt("build") > BuildConfig.BUILD_NUMBER }
                ?.let { newer.value = it }
        } catch (_: Exception) {
            // Silent — banner is best-effort.
        }
    }

    // Cross-device verify prompt. Device location is best-effort
    // (skipped in zip mode or when none is known), and the fetch is
    // gated by Verify.due().
    if (verifyQ.value == null && Verify.due()) {
        try {
            val loc = if (prefs.zipMode) null else WatchService.lastKnown(ctx)
            Api(prefs).verifyPending(loc?.latitude, loc?.longitude)
                .optJSONObject("verify")
                ?.let { verifyQ.value = it }
        } catch (_: Exception) {
            // Silent — same reasoning as the banner above.
        }
    }
}
