/*
 * Shows the object's "label" value as button text, or an empty string when the key is absent.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
fun RowScope.VerifyDialogButtonLabel(o: JSONObject) {
    Text(o.optString("label"))
}
