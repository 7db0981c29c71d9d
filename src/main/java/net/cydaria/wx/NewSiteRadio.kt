/*
 * Holds Compose state for the radio part of the add-site screen and turns it into the site's radio
 * JSON object. Each field is observable state, so edits recompose the form. toJson reads all
 * fields at once to build the object, and reset returns every field to its default.
 */
package net.cydaria.wx

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** Add-screen state for a new site's radio block — a compact editor for the
 *  *first* freq. */
class NewSiteRadio {
    // A checkbox per service; neither = not a radio site.
    var ham by mutableStateOf(false)
    var hamCall by mutableStateOf("")
    var gmrs by mutableStateOf(false)
    var gmrsCall by mutableStateOf("")
    // The frequency (applies to the checked service) + optional PL/CTCSS tone.
    var rx by mutableStateOf("")
    var tx by mutableStateOf("")
    var tone by mutableStateOf("")
    // Display options: show the frequencies, show on the map, and how the
    // name shows — the call sign or a short name.
    var showFreqs by mutableStateOf(false)
    var onMap by mutableStateOf(false)
    var byCall by mutableStateOf(false)

    /** The `radio` object, or null if neither service is checked. */
    fun toJson(): JSONObject? {
        // With neither service checked there is no radio block at all, so callers get null rather
        // than an empty object.
        if (!ham && !gmrs) return null
        val o = JSONObject()
            .put("ham", ham).put("gmrs", gmrs)
            .put("show_freqs", showFreqs).put("on_map", onMap)
            .put("display", if (byCall) "call" else "name") // call sign vs. short name
        // Call signs are trimmed and upper-cased, so " ab1cd " is stored as "AB1CD".
        if (ham) o.put("ham_call", hamCall.trim().uppercase())
        if (gmrs) o.put("gmrs_call", gmrsCall.trim().uppercase())
        // With both blank the freqs key is left out; entering only rx or only tx still gives a
        // one-entry list holding just that key.
        if (rx.isBlank() && tx.isBlank()) return o // no freq entered
        // The first freq's service follows Ham if checked, else GMRS.
        o.put("freqs", JSONArray().put(JSONObject()
            .put("service", if (ham) "ham" else "gmrs")
            .put("tone", tone.trim())
            .apply { if (rx.isNotBlank()) put("rx", rx.trim()) }
            .apply { if (tx.isNotBlank()) put("tx", tx.trim()) }))
        return o
    }

    fun reset() { ham = false; hamCall = ""; gmrs = false; gmrsCall = ""
        rx = ""; tx = ""; tone = ""; showFreqs = false; onMap = false; byCall = false }
}
