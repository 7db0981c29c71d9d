/*
 * Ignores each emitted string and only increments a shared Compose counter, so readers of it see a
 * change.
 */
package net.cydaria.wx

// Bumps the Settings tick on every emitted value.
internal class SettingsTickCollector(private val tick: androidx.compose.runtime.MutableIntState) :
    kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) { tick.intValue = tick.intValue + 1 }
}
