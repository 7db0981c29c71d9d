/*
 * Builds the radio settings dialog as a column: a title row with a close button, and an embedded
 * RadioWeb page below it. The page path is built from the site id, so the settings open on that
 * site when one is given.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder

/** "Radio (HAM / GMRS)" dialog content: a title row with a close button
 *  above the embedded radio settings page, opened on the given site
 *  when one is set. */
@Composable
fun RadioEditDialogContent(prefs: Prefs, siteId: String, onClose: () -> Unit) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Radio (HAM / GMRS)",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The button only calls onClose; dismissing the dialog is left to the caller.
            TextButton(onClick = onClose) {
                Icon(Icons.Filled.Close, "Close")
            }
        }
        // A blank id, whether empty or whitespace only, leaves out the site parameter. Otherwise
        // the id is URL-encoded before the fragment, so "A B" becomes
        // "/?embed=radio&site=A+B#settings/radio".
        val path = if (siteId.isBlank()) "/?embed=radio#settings/radio"
        else "/?embed=radio&site=" + URLEncoder.encode(siteId, "UTF-8") + "#settings/radio"
        // The weight gives the web view all the vertical space left below the title row.
        RadioWeb(
            prefs,
            path,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )
    }
}
