/*
 * A labelled drop-down picker over (value, label) pairs. The button shows the label of the current
 * value, and the menu marks the current option with ChoiceOptionCheck and ChoiceOptionText. A pick
 * only goes to onChange, so the caller keeps the value.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

@Composable
fun Choice(
    label: String,
    options: List<Pair<String, String>>,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, fontSize = 12.sp, color = osdSlate)
        Box {
            // A value not among the options is shown as it is.
            GlassOutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                Text(options.firstOrNull { it.first == value }?.second ?: value)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                for ((v, t) in options) {
                    DropdownMenuItem(
                        text = { ChoiceOptionText(t, v, value)() },
                        onClick = { open = false; onChange(v) },
                        leadingIcon = { ChoiceOptionCheck(v, value)() },
                    )
                }
            }
        }
    }
}
