/*
 * Shows a horizontally scrolling row of filter chips for choosing which cards to show, and applies
 * that choice to a card list. Both functions read the same summary JSON: its "lists" array adds
 * chip options after the three fixed ones, and its "sites" array supplies the private flag used
 * when filtering. ListBar only reports a picked id through onChoice, so the caller keeps the
 * current choice and passes it back in and on to filterCards. A local flag opens the
 * list-management dialog, which reports edits through onChanged.
 */
package net.cydaria.wx

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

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
