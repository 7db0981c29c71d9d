/*
 * A shared Compose state map, so writing a control's bounds under its key recomposes any
 * composable reading that key.
 */
package net.cydaria.wx

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

/** Bounds of the controls the tour can point at, by key. */
internal object TourTargets {
    val rects = mutableStateMapOf<String, Rect>()
}
