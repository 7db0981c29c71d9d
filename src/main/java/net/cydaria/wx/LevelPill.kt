/*
 * The level colours and the level pill: a small filled badge with the level's name in its colour,
 * followed by an optional badge text (the nearby distance or the hazard).
 */
package net.cydaria.wx

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Accent colour per level, from LEVEL_ARGB; "clear" and "nearby" have none, so callers fall back. */
val levelColors: Map<String, Color> = LEVEL_ARGB.mapValues { Color(it.value) }

@Composable
fun LevelPill(level: String, badge: String? = null) {
    // Unknown levels show their raw code; a blank badge adds nothing.
    val text = (LEVEL_NAMES[level] ?: level) + (if (badge.isNullOrBlank()) "" else " · $badge")
    Text(
        text, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White,
        modifier = Modifier.clip(badgeShape())
            .background(levelColors[level] ?: osdSlate).padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
