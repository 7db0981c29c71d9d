/*
 * One labelled value of a site card's fact row: a small muted label above the value.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun Fact(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(label, fontSize = 12.sp, color = osdSlate)
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
