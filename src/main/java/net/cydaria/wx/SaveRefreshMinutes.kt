package net.cydaria.wx

/**
 * Sends the chosen refresh interval through Api, then shows either a confirmation or the
 * exception's message in refreshMsg.
 */
internal suspend fun saveRefreshMinutes(p: Prefs, refreshMin: androidx.compose.runtime.MutableIntState, refreshMsg: androidx.compose.runtime.MutableState<String>) {
    refreshMsg.value = try {
        Api(p).setRefreshMinutes(refreshMin.intValue)
        "Saved. Takes effect at the next refresh."
    } catch (e: Exception) {
        e.message ?: "Couldn't save"
    }
}
