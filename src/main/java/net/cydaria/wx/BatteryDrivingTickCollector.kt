/*
 * Counts every emitted string by bumping a Compose int state, so readers recompose on each
 * emission; the string itself is ignored.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.flow.FlowCollector

class BatteryDrivingTickCollector(private val tick: MutableIntState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        tick.intValue++
    }
}
