/*
 * Sends the add-site form to the server through Api; on success it shows the matched address,
 * clears the form and the radio, then calls onChanged. On any failure it shows the error text
 * instead, and busy is cleared either way.
 */
package net.cydaria.wx

internal suspend fun addSiteCardSubmit(
    prefs: Prefs,
    radio: NewSiteRadio,
    onChanged: () -> Unit,
    name: androidx.compose.runtime.MutableState<String>,
    addr: androidx.compose.runtime.MutableState<String>,
    notes: androidx.compose.runtime.MutableState<String>,
    onlyMe: androidx.compose.runtime.MutableState<Boolean>,
    msg: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        val obj = Api(prefs).addSite(
            name.value, addr.value, notes.value,
            onlyMe.value, radio.toJson(),
        )
        // If the response has no matched_address, the typed address is shown instead.
        msg.value = "Added. Matched: ${obj.optString("matched_address", addr.value)}"
        name.value = ""; addr.value = ""; notes.value = ""; onlyMe.value = false
        radio.reset()
        onChanged()
    } catch (e: Exception) {
        msg.value = e.message ?: "Couldn't add the site."
    } finally {
        busy.value = false
    }
}
