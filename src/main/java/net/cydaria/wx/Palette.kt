package net.cydaria.wx

import androidx.compose.ui.graphics.Color

/**
 * A theme's colours.
 */
data class Palette(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val accentText: Color,
    val outline: Color,
    val error: Color,
    val badgeBg: Color,
    val badgeText: Color,
    val glass: Boolean = false,
    val sheet: Color = bg,     // bars/banners/pills
    val mutedText: Color = bg,
    val selFill: Color = badgeBg,   // selected rows and chips
    val glow: Color = sheet,        // glass highlight
)
