/*
 * Renders the caption of a tour button inside a Row.
 */
package net.cydaria.wx

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

// Next / Start / Done depending on where in the tour we are.
@Composable
internal fun RowScope.TourButtonLabel(last: Boolean, stepIndex: MutableIntState) {
    // last is checked first, so a one-step tour at index 0 shows Done, not Start.
    Text(if (last) "Done" else if (stepIndex.intValue == 0) "Start" else "Next")
}
