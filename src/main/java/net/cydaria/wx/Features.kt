/*
 * Shows an address text box that fetches server suggestions through Api once the text is at least
 * four characters long and lists them below it for tapping. A tap passes the choice to onChange
 * and is remembered, so it triggers no new fetch.
 */
package net.cydaria.wx

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import org.json.JSONObject
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.border
import androidx.compose.runtime.mutableIntStateOf

// ---------- Address autocomplete ---------------------

// A text box that asks the server for address suggestions and lists them for picking.
@Composable
fun AddressField(value: String, onChange: (String) -> Unit, label: String, prefs: Prefs, server: String? = null) {
    var suggestions by remember { mutableStateOf(listOf<String>()) }
    var picked by remember { mutableStateOf("") }
    LaunchedEffect(value) {
        // Text under four characters, or text equal to the last pick, clears the list without
        // sending a request.
        if (value.length < 4 || value == picked) { suggestions = emptyList(); return@LaunchedEffect }
        // A new value cancels this effect, so the 400 ms wait debounces typing.
        delay(400)
        // A failed request just shows no suggestions.
        suggestions = try { Api(prefs).addressSuggest(value, server) } catch (_: Exception) { emptyList() }
    }
    Column(Modifier.fillMaxWidth()) {
        // Input is cut to 200 characters before the caller sees it.
        OutlinedTextField(value, { onChange(it.take(200)) }, label = { Text(label) },
            modifier = Modifier.fillMaxWidth(), singleLine = true)
        if (suggestions.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().panel(osdSlate.copy(alpha = 0.4f))) {
                // A tap sets picked before onChange, so the effect that runs for the new value
                // skips it.
                suggestions.forEach { s ->
                    Text(s, Modifier.fillMaxWidth().clickable { picked = s; onChange(s); suggestions = emptyList() }.padding(10.dp),
                        fontSize = 14.sp)
                }
            }
        }
    }
}

/*
 * Collects an account request (name, e-mail, optional phone, two optional keys and a street
 * address) in a Compose form and posts it as JSON to the signup URL built from the server string.
 * All field values are remembered state local to SignupScreen. submit() reads them, sends them
 * from a coroutine on the screen's scope, and turns the HTTP status and JSON reply into a message.
 * Once the server confirms success, done hides the form, leaving only the message and the back
 * button.
 */
/** On-line signup — request an account. */
@Composable
fun SignupScreen(prefs: Prefs, server: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val openedAt = remember { System.currentTimeMillis() }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code1 by remember { mutableStateOf("") }
    var code2 by remember { mutableStateOf("") }
    var street by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }

    fun submit() {
        // Mirrors the button's enabled condition, so a repeat tap while a request is in flight
        // does nothing. The only e-mail check is the presence of "@", so "a@" passes.
        if (submitting || name.isBlank() || !email.contains("@")) return
        submitting = true
        message = ""
        scope.launch {
            val body = JSONObject().apply {
                put("name", name.trim()); put("email", email.trim())
                put("phone", phone.trim()); put("code1", code1.trim()); put("code2", code2.trim())
                put("street", street.trim())
                put("_t", System.currentTimeMillis() - openedAt)
            }
            val (status, resp) = FireHttp.postJson(FireUrls.signup(server), body.toString())
            // An empty or non-JSON body gives a null obj, and every branch then falls back to its
            // fixed text.
            val obj = runCatching { JSONObject(resp) }.getOrNull()
            submitting = false
            when {
                // Success needs both a 2xx status and "ok": true. A 200 reply with ok false or
                // unreadable JSON lands in the else branch.
                status in 200..299 && obj?.optBoolean("ok") == true -> {
                    done = true
                    // A blank or missing "message" in the reply falls back to the default thanks
                    // text.
                    message = obj.optString("message").ifBlank {
                        "Thanks — we've received your request and an administrator will process it shortly."
                    }
                }
                status == 429 -> message =
                    obj?.optString("message").orEmpty().ifBlank { "Too many requests. Try again later." }
                // Unlike 400 and 429, this branch always shows fixed text and ignores any server
                // message.
                status == 409 -> message =
                    "That e-mail is already on file. If you can't get in, contact your group admin."
                status == 400 -> message =
                    obj?.optString("message").orEmpty().ifBlank { "Check your name and e-mail, then try again." }
                else -> message = "Could not send your request. Try again in a moment."
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .underBars()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Request an account", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(
            "An administrator reviews every request. You'll get your sign-in details once it's approved.",
            color = osdLight
        )
        // After success the fields stay in state but are no longer shown, so the same request
        // cannot be sent again from this screen.
        if (!done) {
            OutlinedTextField(name, { name = it.take(80) }, label = { Text("Your name *") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), singleLine = true)
            // Trimmed on every keystroke, so spaces cannot be typed at either end, and the value
            // is capped at 200 characters.
            OutlinedTextField(email, { email = it.trim().take(200) }, label = { Text("Your e-mail *") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            OutlinedTextField(phone, { phone = it.take(20) }, label = { Text("Your phone (optional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            Text(
                "* Required. Your sign-in details are emailed to you once your request is approved.",
                color = osdSlate, fontSize = 13.sp
            )
            // Uppercased and cut to 12 characters as typed, so the value sent is already
            // uppercase.
            OutlinedTextField(code1, { code1 = it.uppercase().take(12) }, label = { Text("Group key (optional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters), singleLine = true)
            OutlinedTextField(code2, { code2 = it.uppercase().take(12) }, label = { Text("Activation key (optional)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters), singleLine = true)
            AddressField(street, { street = it }, label = "Street address (optional)", prefs = prefs, server = server)
            Button(onClick = { submit() }, enabled = !submitting && name.isNotBlank() && email.contains("@")) {
                Text("Send request")
            }
        }
        // The same line shows success and error text alike and stays empty until the first reply.
        if (message.isNotBlank()) Text(message, color = osdLight)
        TextButton(onClick = onBack) { Text("◀  Back to sign-in") }
    }
}

/*
 * Collects a signup form and sends it in the background, and shows buttons that open a site's
 * radar view or forecast link. submitSignup shares its MutableState holders with the caller:
 * sending brackets the request, and status and success report the parsed reply or the error.
 * openUrl hands a URL to the system, and SiteLinks shows only the buttons its inputs support.
 */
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
fun SiteLinks(links: JSONObject?, siteName: String, lat: Double? = null, lon: Double? = null) {
    val ctx = LocalContext.current
    // Null links and a missing key both give an empty string, which hides the forecast button.
    val forecast = links?.optString("forecast").orEmpty()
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

/*
 * Shows a horizontally scrolling row of filter chips for choosing which cards to show, and applies
 * that choice to a card list. Both functions read the same summary JSON: its "lists" array adds
 * chip options after the three fixed ones, and its "sites" array supplies the private flag used
 * when filtering. ListBar only reports a picked id through onChoice, so the caller keeps the
 * current choice and passes it back in and on to filterCards. A local flag opens the
 * list-management dialog, which reports edits through onChanged.
 */
@Composable
fun ListBar(
    prefs: Prefs,
    summary: JSONObject,
    choice: String,
    onChoice: (String) -> Unit,
    onChanged: () -> Unit,
) {
    // Kept across recompositions so the dialog stays open until its onClose callback resets this
    // flag.
    var managing by remember { mutableStateOf(false) }
    val lists = objects(summary.optJSONArray("lists"))
    // Each pair is id to label; the id is what onChoice receives and what filterCards matches
    // against.
    val options = listOf("all" to "All", "global" to "Global VIP", "mine" to "Only mine") +
        lists.map { it.optString("id") to it.optString("name") }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { (id, label) ->
            FilterChip(
                selected = choice == id,
                onClick = { onChoice(id) },
                label = { Text(label) },
                leadingIcon = if (choice == id) {
                    { Icon(Icons.Filled.Check, contentDescription = null) }
                } else null,
                colors = pickedChipColors(),
            )
        }
        TextButton(onClick = { managing = true }) {
            Text("+ list")
        }
    }

    if (managing) {
        ManageListsDialog(
            prefs = prefs,
            summary = summary,
            onClose = { managing = false },
            onChanged = onChanged,
        )
    }
}

fun filterCards(
    choice: String,
    summary: JSONObject,
    cards: List<Triple<String, String, String>>,
): List<Triple<String, String, String>> {
    val sites = objects(summary.optJSONArray("sites")).associateBy { it.optString("id") }
    return when (choice) {
        "all" -> cards
        "global" -> cards.filter { !it.first.startsWith("me-") && sites[it.first]?.optBoolean("private") != true }
        "mine" -> cards.filter { it.first.startsWith("me-") || sites[it.first]?.optBoolean("private") == true }
        else -> {
            val list = objects(summary.optJSONArray("lists"))
                .find { it.optString("id") == choice }
            // A choice that matches no list shows every card rather than none.
            if (list == null) {
                cards
            } else {
                // A list without a site_ids array yields an empty set, so it matches no cards.
                val ids = list.optJSONArray("site_ids")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                cards.filter { it.first in ids }
            }
        }
    }
}

/*
 * Shows a modal built from a JSON summary, its body drawn by ManageListsContent: each list with
 * swipe-to-delete, a name field and a checkbox for each active site. The typed name, the ticked site
 * ids and the list awaiting confirmation are kept in remembered state across recompositions.
 * Swiping a list away stores that list, which opens a second confirmation dialog. Both confirm
 * buttons act through Api (createList, DeleteListAction) and then call onChanged from a coroutine
 * in the dialog's scope.
 */
// Dialog for creating and deleting site lists, with a confirmation dialog before a delete.
@Composable
fun ManageListsDialog(
	prefs: Prefs,
	summary: JSONObject,
	onClose: () -> Unit,
	onChanged: () -> Unit) {
	val scope = rememberCoroutineScope()
	val lists = objects(summary.optJSONArray("lists"))
	// Only sites that are not switched off can be picked for a list.
	val sites = objects(summary.optJSONArray("sites")).filter { it.optBoolean("active", true) }
	val name = remember { mutableStateOf("") }
	// Holding ids in a Set means ticking an id already present adds no duplicate.
	val picked = remember { mutableStateOf<Set<String>>(emptySet()) }
	val msg = remember { mutableStateOf("") }
	// A non-null value is the list named in the confirmation dialog, and it is what makes that
	// dialog appear.
	val confirmDelete = remember { mutableStateOf<JSONObject?>(null) }
	AlertDialog(onDismissRequest = onClose, confirmButton = {
			Button(onClick = {
				scope.launch {
					try {
						Api(prefs).createList(name.value.trim(), picked.value.toList())
						// Clearing the fields before onChanged leaves the form empty for the next
						// entry.
						manageListsDialogSetNewListName(name, "")
						manageListsDialogSetSelection(picked, emptySet())
						manageListsDialogSetStatus(msg, "")
						onChanged()
					} catch (e: Exception) {
						manageListsDialogSetStatus(msg, e.message ?: "Couldn't create the list.")
					}
				}
			}, enabled = name.value.isNotBlank()) {
				Text("Create")
			}
		}, dismissButton = {
			TextButton(onClick = onClose) {
				Text("Close")
			}
		}, title = {
			Text("Manage lists")
		}, text = {
			ManageListsContent(lists, sites, confirmDelete, name, picked, msg)()
		})
	// Cancel, dismiss and confirm all set confirmDelete back to null, which removes this dialog on
	// the next recomposition.
	confirmDelete.value?.let { L ->
		AlertDialog(onDismissRequest = {
			confirmDelete.value = null
		}, confirmButton = {
			Button(onClick = {
				// DeleteListAction clears confirmDelete and calls onChanged once the list is gone.
				scope.launch { DeleteListAction(prefs, L, onChanged, msg, confirmDelete).run() }
			}, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8A2B2B))) {
				Text("Delete")
			}
		}, dismissButton = {
			TextButton(onClick = { confirmDelete.value = null }) {
				Text("Cancel")
			}
		}, title = {
			Text("Delete \"" + L.optString("name") + "\"?")
		}, text = {
			Text("This cannot be undone.")
		})
	}
}

/*
 * Shows an admin screen that lists sign-up requests and lets the admin approve or reject each one.
 * Requests load through Api(prefs).signups() and are split by status into pending cards and a
 * short list of past decisions; bumping the version counter reloads them. Reject calls
 * decideSignup straight from a card, while approve first opens a dialog for username and role. All
 * state is remembered Compose state, so it resets when the tab leaves composition.
 */
@Composable
fun ApprovalsTab(prefs: Prefs) {
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    // Temporary password of a newly approved account, shown until dismissed.
    var tempPw by remember { mutableStateOf("") }
    // The request whose approve dialog is open; null means no dialog, and every way of closing it
    // sets this back to null.
    var approving by remember { mutableStateOf<JSONObject?>(null) }
    // Reload counter whose value is never shown: each increment restarts the LaunchedEffect below,
    // which refetches the list.
    var version by remember { mutableIntStateOf(0) }

    LaunchedEffect(version) {
        // Runs on first composition and after each version change; a failure empties the list, so
        // "No requests waiting." shows next to the error message.
        try { rows = objects(Api(prefs).signups()) }
        catch (e: Exception) { msg = e.message ?: "Couldn't load requests"; rows = emptyList() }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).underBars().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Sign-up requests", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Only admins see this tab. Approving creates the account with a temporary password (emailed to them when email is set up on the website).", color = osdLight, fontSize = 14.sp)

        // Shown only after an approval that was not emailed; a response without temp_password
        // leaves this blank and the box hidden.
        if (tempPw.isNotBlank()) {
            Column(Modifier.fillMaxWidth().border(2.dp, Color(0xFFE8BF2E)).padding(12.dp)) {
                Text(tempPw, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = { tempPw = "" }) { Text("Dismiss") }
            }
        }
        if (msg.isNotBlank()) Text(msg, color = osdLight)

        // Only an exact "pending" status counts as waiting; any other or missing status goes to
        // the recent decisions list below.
        val pending = rows.filter { it.optString("status") == "pending" }
        if (pending.isEmpty()) Text("No requests waiting.", color = osdSlate)
        for (r in pending) {
            Column(Modifier.fillMaxWidth().panel().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(r.optString("full_name"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Blank fields are dropped before joining, so a request with only a phone shows
                // just the phone.
                Text(listOf(r.optString("email"), r.optString("phone")).filter { it.isNotBlank() }.joinToString(" · "), color = osdLight)
                // Each call sign gets its prefix only when present, e.g. gmrs_call "ABC1" and a
                // blank ham_call give "GMRS ABC1" with no separator; when both are blank the line
                // is skipped.
                val callSigns = listOf(r.optString("gmrs_call").takeIf { it.isNotBlank() }?.let { "GMRS $it" } ?: "",
                                r.optString("ham_call").takeIf { it.isNotBlank() }?.let { "HAM $it" } ?: "")
                    .filter { it.isNotBlank() }
                if (callSigns.isNotEmpty()) Text(callSigns.joinToString(" · "), color = osdSlate, fontSize = 13.sp)
                r.optString("address").takeIf { it.isNotBlank() }?.let { Text(it, color = osdSlate, fontSize = 13.sp) }
                Text("Requested ${fmtTime(r.optString("submitted_at"))}", color = osdSlate, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { approving = r }) { Text("Approve…") }
                    // Rejecting has no confirmation step; success bumps version to reload the
                    // list, while failure only shows the error and leaves the card in place.
                    GlassOutlinedButton(onClick = {
                        scope.launch {
                            try {
                                Api(prefs).decideSignup(r.optInt("id"), "reject")
                                msg = "Rejected ${r.optString("full_name")} — they'll see the update when they sign in."
                                version += 1
                            } catch (e: Exception) { msg = e.message ?: "" }
                        }
                    }) { Text("Reject") }
                }
            }
        }

        // Keeps the first 20 non-pending rows in the order the server returned them.
        val decided = rows.filter { it.optString("status") != "pending" }.take(20)
        if (decided.isNotEmpty()) {
            Text("Recent decisions", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            for (r in decided) {
                Text("${r.optString("full_name")} — ${r.optString("status")}${if (r.optString("username").isNotBlank()) " as ${r.optString("username")}" else ""}",
                    color = osdSlate, fontSize = 14.sp)
            }
        }
    }

    // Approve dialog
    approving?.let { r ->
        var username by remember(r) { mutableStateOf(r.optString("suggested_username")) }
        // These fields are keyed on the request object, so opening the dialog for another request
        // restarts from its suggested_username, role "user", no error and not busy.
        var role by remember(r) { mutableStateOf("user") }
        var busy by remember(r) { mutableStateOf(false) }
        var err by remember(r) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { approving = null },
            title = { Text("Approve ${r.optString("full_name")}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every edit is lowercased, trimmed and cut to 32 characters, so "  Bob "
                    // becomes "bob" and a trailing space can't be typed.
                    OutlinedTextField(value = username,
                        onValueChange = { username = it.lowercase().trim().take(32) },
                        label = { Text("Username") }, singleLine = true)
                    Choice("Role", listOf("user" to "User", "admin" to "Admin"), role, { role = it })
                    if (err.isNotBlank()) Text(err, color = osdError)
                }
            },
            confirmButton = {
                Button(enabled = !busy && username.length >= 3, onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // busy was set before launching, which disables the button while this
                            // call runs; on success it stays set because clearing approving
                            // removes the dialog and its state.
                            val out = Api(prefs).decideSignup(r.optInt("id"), "approve",
                                                               username = username, role = role)
                            // With an emailed password only a message is shown; otherwise
                            // temp_password goes to the highlighted box for the admin to pass on.
                            if (out.optBoolean("emailed")) {
                                msg = "Created @$username — their temporary password was emailed to ${r.optString("email")} and they'll be asked to set a new one right after they log in."
                            } else {
                                msg = "Created @$username"
                                tempPw = out.optString("temp_password")
                            }
                            approving = null
                            version += 1
                        } catch (e: Exception) {
                            // The dialog stays open with the error and busy is cleared, so the
                            // admin can change the username and retry.
                            err = e.message ?: ""; busy = false
                        }
                    }
                }) { Text("Create account") }
            },
            dismissButton = { TextButton(onClick = { approving = null }) { Text("Cancel") } },
        )
    }
}
