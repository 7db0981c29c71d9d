/*
 * Draws a check mark in osdBlue when the option value v equals the current value, and an empty
 * string otherwise.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ChoiceOptionCheck(private val v: String, private val value: String) {
    @Composable
    operator fun invoke() {
        // The fixed 16 dp width keeps the same space when no mark is shown.
        Text(
            if (v == value) "✓" else "",
            modifier = Modifier.width(16.dp),
            color = osdBlue,
            fontWeight = FontWeight.Bold,
        )
    }
}
