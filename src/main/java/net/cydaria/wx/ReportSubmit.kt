/*
 * Builds a JSON report from the wizard's Compose state and the device's best location, posts it
 * through Api, then uploads any photo against the returned id. On success, msg shows a status, the
 * measurements and photo are cleared, the wizard returns to step 1 and onReportSaved runs. busy is
 * set false on every exit, including the early return.
 */
package net.cydaria.wx

import kotlin.Pair
import org.json.JSONObject

/** Submit the report. Resets the wizard on success. */
internal suspend fun submitReport(
    ctx: android.content.Context,
    p: Prefs,
    onReportSaved: () -> Unit,
    type: androidx.compose.runtime.MutableState<String>,
    where: androidx.compose.runtime.MutableState<String>,
    msg: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    from: androidx.compose.runtime.MutableState<String>,
    hail: androidx.compose.runtime.MutableState<String>,
    wind: androidx.compose.runtime.MutableState<String>,
    rain: androidx.compose.runtime.MutableState<String>,
    notes: androidx.compose.runtime.MutableState<String>,
    sendMping: androidx.compose.runtime.MutableState<Boolean>,
    mpingTypes: androidx.compose.runtime.MutableState<List<Pair<String, String>>>,
    mpingType: androidx.compose.runtime.MutableState<String>,
    photo: androidx.compose.runtime.MutableState<ByteArray?>,
    photoPng: androidx.compose.runtime.MutableState<Boolean>,
    step: androidx.compose.runtime.MutableIntState,
) {
    try {
        val body = JSONObject()
            .put("type", type.value)
            .put("start", Api.isoUtc())
        if (where.value.isNotBlank()) body.put("location_id", where.value)
        val loc = bestLocation(ctx)
        // A report needs a position from either the device or a chosen site. With neither, nothing
        // is posted and the entered fields stay intact.
        if (loc != null) {
            body.put("lat", loc.latitude).put("lon", loc.longitude)
            if (loc.hasAccuracy()) body.put("accuracy_m", loc.accuracy.toDouble())
        } else if (where.value.isBlank()) {
            msg.value = "Couldn't get your location. Turn on location, or pick a site."
            return
        }
        if (from.value.isNotBlank()) body.put("came_from", from.value)
        // Blank or unparseable numbers are left out rather than failing: "1.75" is sent as 1.75,
        // while "" or "big" omits hail_in.
        hail.value.toDoubleOrNull()?.let { body.put("hail_in", it) }
        wind.value.toDoubleOrNull()?.let { body.put("wind_mph", it) }
        rain.value.toDoubleOrNull()?.let { body.put("rain_in", it) }
        if (notes.value.isNotBlank()) body.put("notes", notes.value)
        // The mPING id is added only when the toggle is on and the type list has loaded.
        if (sendMping.value && mpingTypes.value.isNotEmpty()) {
            mpingType.value.toIntOrNull()?.let { body.put("mping_description_id", it) }
        }
        val res = Api(p).postEvent(body)
        // The upload needs the server's event id, so it must follow the post. If it throws, the
        // event already exists but the reset below is skipped.
        photo.value?.let { bytes ->
            Api(p).uploadPhoto(res.getString("id"), bytes, photoPng.value)
        }
        val mstat = res.optString("mping_status")
        val note = when (mstat) {
            "sent" -> " Also sent to mPING."
            "" -> ""
            else -> " Not sent to mPING: ${res.optString("mping_error", "error")}."
        }
        msg.value = "Report sent. Thank you.$note"
        // Type, site and came-from keep their values.
        hail.value = ""; wind.value = ""; rain.value = ""; notes.value = ""
        photo.value = null
        step.intValue = 1
        onReportSaved()
    } catch (e: Exception) {
        msg.value = "Couldn't send: ${e.message ?: "error"}"
    } finally {
        busy.value = false
    }
}
