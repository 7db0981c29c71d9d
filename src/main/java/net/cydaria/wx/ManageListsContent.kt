/*
 * Renders a scrollable panel for managing lists: existing lists with swipe-to-delete, then a form
 * for a new list made from a name and checked sites. All state comes in as MutableState owned by
 * the caller, so the panel only reads and writes it. The caller acts on the values: confirmDelete
 * holds the list awaiting confirmation, name and picked hold the draft, and msg holds the last
 * outcome to show.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class ManageListsContent(
    private val lists: List<JSONObject>,
    private val sites: List<JSONObject>,
    private val confirmDelete: MutableState<JSONObject?>,
    private val name: MutableState<String>,
    private val picked: MutableState<Set<String>>,
    private val msg: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Swipe a list to the left to delete it. Deleting a list doesn't delete any sites.",
                fontSize = 13.sp,
                color = osdSlate)
            // An empty lists still renders the new-list form below the placeholder.
            if (lists.isEmpty()) {
                Text("No lists yet.", color = osdLight)
            }
            lists.forEach { l ->
                key(l.optString("id")) {
                    // remember(l) keeps one lambda per list object across recompositions; a swipe
                    // only records the request in confirmDelete and deletes nothing itself.
                    val deleteRequest: () -> Unit = remember(l) { { confirmDelete.value = l } }
                    SwipeToDelete(true, false, deleteRequest) {
                        Column(Modifier.padding(vertical = 4.dp)) {
                            Text(l.optString("name"), fontWeight = FontWeight.Bold)
                            Text(
                                Plural.countSites(l.optInt("site_count", 0)) +
                                    (if (l.optBoolean("private")) " · Only me" else " · Shared"),
                                fontSize = 13.sp,
                                color = osdSlate)
                        }
                    }
                }
            }
            HorizontalDivider()
            Text("New list", fontWeight = FontWeight.Bold)
            // Input is cut to 60 characters, so pasting a 75-character name keeps only the first
            // 60.
            OutlinedTextField(name.value, { name.value = it.take(60) },
                Modifier.fillMaxWidth(),
                label = { Text("List name") },
                singleLine = true)

            sites.forEach { s ->
                val sid = s.optString("id")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each toggle assigns a new set instead of mutating the old one, so the state
                    // write triggers recomposition; adding an id already present leaves the set
                    // unchanged.
                    Checkbox(picked.value.contains(sid), { on ->
                        picked.value = if (on) picked.value + sid else picked.value - sid })
                    Text(
                        s.optString("name") + if (s.optBoolean("private")) " (only me)" else "")
                }
            }
            // The message row appears only when msg holds non-blank text.
            if (msg.value.isNotBlank()) Text(msg.value, color = osdLight)
        }
    }
}
