/*
 * Counts only emissions equal to "push" in a shared Compose counter; every other string leaves it
 * unchanged.
 */
package net.cydaria.wx

// Bumps the push tick whenever a "push" event arrives.
internal class PushTickCollector(private val pushTick: androidx.compose.runtime.MutableIntState) :
    kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "push") pushTick.intValue = pushTick.intValue + 1
    }
}
