/*
 * Collects a signup form and sends it in the background, and shows buttons that open a site's
 * radar view or forecast link. submitSignup shares its MutableState holders with the caller:
 * sending brackets the request, and status and success report the parsed reply or the error.
 * openUrl hands a URL to the system, and SiteLinks shows only the buttons its inputs support.
 */
package net.cydaria.wx

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Submit handler of the signup form: marks the form as sending, shows a status and sends in the background.
private fun submitSignup(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    status: MutableState<String>,
    siteId: Long,
    prefs: Prefs,
    siteLabel: String,
    email: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    company: MutableState<String>,
    message: MutableState<String>,
    zip: MutableState<String>,
    success: MutableState<Boolean>,
) {
    // These are set before the coroutine starts, so observers see them at once. Sending is cleared
    // only in finally, so it resets after both success and failure.
    sending.value = true
    status.value = "Sending…"
    scope.launch {
        try {
            // The pwsId read via first() and the network call both run on the IO dispatcher. Every
            // form field is trimmed before sending.
            val raw = withContext(Dispatchers.IO) {
                SignupClient.signup(
                    siteId = siteId,
                    pwsId = prefs.pwsId.first(),
                    email = email.value.trim(),
                    firstName = name.value.trim(),
                    phone = phone.value.trim(),
                    company = company.value.trim(),
                    message = message.value.trim(),
                    zipCode = zip.value.trim(),
                    siteLabel = siteLabel,
                )
            }
            // The message from parseSignupStrict is shown whether ok is true or false.
            val (ok, msg) = parseSignupStrict(raw)
            status.value = msg
            success.value = ok
        } catch (t: Throwable) {
            // A fixed fallback text is used when the exception carries no message.
            status.value = t.message ?: "Signup failed. Please try again."
            success.value = false
        } finally {
            sending.value = false
        }
    }
}

fun openUrl(ctx: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. Any exception, such
        // as no app handling the URL, is swallowed and nothing opens.
        ctx.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (e: Exception) {
    }
}

@Composable
fun SiteLinks(json: JSONObject?, siteName: String, lat: Double? = null, lon: Double? = null) {
    val ctx = LocalContext.current
    // Both a null json and a missing key give an empty string, which hides the forecast button.
    val forecast = json?.optString("forecast").orEmpty()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both coordinates are required, so if either is null the radar button is hidden.
        if (lat != null && lon != null) {
            GlassOutlinedButton(
                onClick = { RadarNav.open(lat, lon, siteName) },
                content = { radarLinkLabel() },
            )
        }
        if (forecast.isNotBlank()) {
            GlassOutlinedButton({ openUrl(ctx, forecast) }, content = { forecastLinkLabel() })
        }
    }
}
