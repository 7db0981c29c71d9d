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
