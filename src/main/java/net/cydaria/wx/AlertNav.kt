/*
 * Turns a tapped alert notification's intent into shared Compose state: the alert's JSON becomes
 * the detail shown by the main screen's dialog, and a counter bump asks it to open the Alerts tab.
 * The group summary's intent (EXTRA_LIST) only asks for the tab. Other intents are ignored.
 */
package net.cydaria.wx

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/** Hand-off from the alert notifications (AlertNotifier.post and postSummary). */
object AlertNav {
    /** The alert whose detail dialog is open, or null. */
    val detail: MutableState<JSONObject?> = mutableStateOf<JSONObject?>(null)
    /** Bumped for every tap, so the same tab request twice still registers as a change. */
    val listRequests: MutableIntState = mutableIntStateOf(0)
    /** The request count the main screen has opened the Alerts tab for. */
    val listSeen: MutableIntState = mutableIntStateOf(0)

    fun fromIntent(activity: Activity, intent: Intent?) {
        if (intent == null) return
        val json = intent.getStringExtra(AlertNotifier.EXTRA_ALERT)
        if (json == null && !intent.getBooleanExtra(AlertNotifier.EXTRA_LIST, false)) return
        // Consumed, so a recreate replaying this intent does not reopen a dialog already closed.
        intent.removeExtra(AlertNotifier.EXTRA_ALERT)
        intent.removeExtra(AlertNotifier.EXTRA_LIST)
        if (json != null) detail.value = try { JSONObject(json) } catch (_: Exception) { null }
        listRequests.intValue += 1
    }
}
