/*
 * Wraps content so that swiping it to the left asks for a delete. The swipe only calls onDelete and
 * then springs back; whatever onDelete opens (a confirmation) decides. When enabled is false the
 * content is drawn as it is, and showTip adds a one-line hint under it.
 */
package net.cydaria.wx

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun SwipeToDelete(enabled: Boolean, showTip: Boolean, onDelete: () -> Unit, content: @Composable () -> Unit) {
    if (!enabled) {
        content()
        return
    }
    val scope = rememberCoroutineScope()
    val state = rememberSwipeToDismissBoxState()
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SwipeToDismissBox(
            state,
            // Drawn only while a swipe is under way, so a see-through card never shows it.
            backgroundContent = {
                if (state.dismissDirection == SwipeToDismissBoxValue.EndToStart) Box(Modifier.fillMaxSize().background(Color(0xFF8A2B2B)).padding(16.dp), contentAlignment = Alignment.CenterEnd) {
                    Text("Delete", color = Color.White, fontSize = 14.sp)
                }
            },
            enableDismissFromStartToEnd = false,
            onDismiss = {
                onDelete()
                scope.launch { state.reset() }
            },
        ) { content() }
        if (showTip) Text("Tip: swipe a card to the left to delete it.", fontSize = 12.sp, color = osdSlate)
    }
}

