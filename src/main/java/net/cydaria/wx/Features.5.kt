/*
 * Shows a modal built from a JSON summary: a name field, a checkbox for each active site, and a
 * row with a Delete button for each list. The typed name, the ticked site ids and the list
 * awaiting confirmation are kept in remembered state across recompositions. Pressing Delete on a
 * row stores that list, which opens a second confirmation dialog. Both confirm buttons reset local
 * state and then call onChanged from a coroutine in the dialog's scope.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch
import org.json.JSONObject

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
	var name by remember { mutableStateOf("") }
	// Holding ids in a Set means ticking an id already present adds no duplicate.
	var picked by remember { mutableStateOf<Set<String>>(emptySet()) }
	var msg by remember { mutableStateOf("") }
	// A non-null value is the list named in the confirmation dialog, and it is what makes that
	// dialog appear.
	var confirmDelete by remember { mutableStateOf<JSONObject?>(null) }
	AlertDialog(onDismissRequest = onClose, confirmButton = {
			Button(onClick = {
				scope.launch {
					// Clearing the fields before onChanged leaves the form empty for the next
					// entry.
					name = ""
					picked = emptySet()
					onChanged()
				}
			}, enabled = name.isNotBlank()) {
				Text("Create")
			}
		}, dismissButton = {
			TextButton(onClick = onClose) {
				Text("Close")
			}
		}, title = {
			Text("Manage lists")
		}, text = {
			Column {
				OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") })
				sites.forEach { site ->
					val id = site.optString("id")
					Row {
						Checkbox(checked = id in picked, onCheckedChange = { checked ->
							picked = if (checked) picked + id else picked - id
						})
						Text(site.optString("name"))
					}
				}
				lists.forEach { list ->
					Row {
						Text(list.optString("name"))
						TextButton(onClick = { confirmDelete = list }) {
							Text("Delete")
						}
					}
				}
				if (msg.isNotBlank()) {
					Text(msg)
				}
			}
		})
	// Cancel, dismiss and confirm all set confirmDelete back to null, which removes this dialog on
	// the next recomposition.
	confirmDelete?.let { L ->
		AlertDialog(onDismissRequest = {
			confirmDelete = null
		}, confirmButton = {
			Button(onClick = {
				scope.launch {
					confirmDelete = null
					onChanged()
				}
			}, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8A2B2B))) {
				Text("Delete")
			}
		}, dismissButton = {
			TextButton(onClick = { confirmDelete = null }) {
				Text("Cancel")
			}
		}, title = {
			Text("Delete \"" + L.optString("name") + "\"?")
		}, text = {
			Text("This cannot be undone.")
		})
	}
}
