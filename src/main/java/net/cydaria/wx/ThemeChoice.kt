/*
 * Holds the theme mode and glass flag as Compose state, so readers recompose on change.
 */
package net.cydaria.wx

import androidx.compose.runtime.mutableStateOf

// Appearance choice (mode + glass), shared across screens.
object ThemeChoice {
    val mode = mutableStateOf("dark")
    val glass = mutableStateOf(false)
}
