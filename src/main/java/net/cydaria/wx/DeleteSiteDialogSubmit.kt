/*
 * Deletes the site through Api with the entered password. It calls onDone only on success, shows
 * the error text otherwise, and always clears busy.
 */
package net.cydaria.wx

internal suspend fun deleteSiteDialogSubmit(
    prefs: Prefs,
    siteId: String,
    onDone: () -> Unit,
    pw: androidx.compose.runtime.MutableState<String>,
    msg: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        Api(prefs).deleteSite(pw.value, siteId)
        onDone()
    } catch (e: Exception) {
        msg.value = e.message ?: "Couldn't delete the site."
    } finally {
        busy.value = false
    }
}
