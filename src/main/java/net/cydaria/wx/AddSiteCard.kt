/*
 * The add-site form under the Places cards: name, street address with the server's suggestions,
 * notes, an only-me flag and the optional radio block. The button hands the form to
 * addSiteCardSubmit, which adds the site through Api, clears the form and calls onChanged.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun AddSiteCard(prefs: Prefs, onChanged: () -> Unit) {
    // The scope is tied to this card, so a submit still running when the card leaves the screen is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val addr = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // The form fields below are remembered only while the card stays composed, so leaving the
    // screen drops a half-filled form.
    val onlyMe = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    // These are passed into addSiteCardSubmit as state objects rather than values, so it can
    // update them after the click handler has returned.
    val busy = remember { mutableStateOf(false) }
    // One remembered instance is shared by NewSiteRadioFields and the submit, so the submit sees
    // what the radio block holds.
    val radio = remember { NewSiteRadio() }
    Column(
        Modifier.fillMaxWidth().panel().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Add a site", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Longer input is cut, not refused: pasting 130 characters keeps the first 120.
        OutlinedTextField(name.value, { name.value = it.take(120) }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") }, singleLine = true)
        // Unlike name and notes, the address has no length cap here.
        AddressField(addr.value, { addr.value = it }, "Street address", prefs)
        OutlinedTextField(notes.value, { notes.value = it.take(4000) }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes (optional)") })
        Row(Modifier.fillMaxWidth().picked(onlyMe.value), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(onlyMe.value, { onlyMe.value = it })
            Text("Only me (a private site)")
        }
        NewSiteRadioFields(radio)
        // A name or address of only spaces counts as blank and keeps the button disabled, as does
        // a submit in progress.
        Button(
            enabled = !busy.value && name.value.isNotBlank() && addr.value.isNotBlank(),
            onClick = {
                busy.value = true
                msg.value = "Adding\u2026"
                scope.launch { addSiteCardSubmit(prefs, radio, onChanged, name, addr, notes, onlyMe, msg, busy) }
            },
        ) { Text("Add site") }
        // Clearing msg to an empty string hides this line.
        if (msg.value.isNotBlank()) Text(msg.value, fontSize = 13.sp, color = osdLight)
    }
}
