package net.cydaria.wx

import androidx.compose.runtime.mutableStateOf

// Whether the tour is shown, shared across screens.
object Tour { val show = mutableStateOf(false) }
