/*
 * Two row handlers for alert types update Compose state at once, then persist the change through
 * Api in a coroutine and report the outcome in a shared note state.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ===================== ALERTS + VOICE =====================

/**
 * Flips one alert type on or off, then saves it to the server.
 * The note shows an error message if the save fails and is cleared when it succeeds.
 */
private fun alertTypeRowSave(
    scope: CoroutineScope,
    checkedState: MutableState<Boolean>,
    prefs: Prefs,
    id: String,
    noteState: MutableState<String>,
    checked: Boolean,
) {
    // The state is set before launching, so the row changes immediately, and a failed save does
    // not revert it.
    checkedState.value = checked
    scope.launch {
        noteState.value = try {
            Api(prefs).saveAlertType(id, checked)
            ""
        } catch (e: Exception) {
            "Couldn't save: " + (e.message ?: "error")
        }
    }
}

/** Takes the picked value for one alert type and saves it in the background. */
private fun alertTypeRowPick(
    value: String,
    scope: CoroutineScope,
    valueState: MutableState<String>,
    prefs: Prefs,
    id: String,
    noteState: MutableState<String>,
) {
    valueState.value = value
    scope.launch {
        // On success the note becomes empty; on failure it holds the exception message, or "error"
        // when that message is null.
        noteState.value = try {
            Api(prefs).saveAlertTypeVoice(id, value)
            ""
        } catch (e: Exception) {
            "Couldn't save: " + (e.message ?: "error")
        }
    }
}
