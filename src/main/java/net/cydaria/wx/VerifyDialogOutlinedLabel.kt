/*
 * Places the optString "label" text inside an outlined button's row, empty if the key is missing.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun RowScope.VerifyDialogOutlinedLabel(o: JSONObject) {
    Text(o.optString("label"))
}
