/*
 * Shows an option label in semibold when its value v equals the current value, and in normal
 * weight otherwise.
 */
package net.cydaria.wx

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ChoiceOptionText(private val t: String, private val v: String, private val value: String) {
    @Composable
    operator fun invoke() {
        Text(
            t,
            fontWeight = if (v == value) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
