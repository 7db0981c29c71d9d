/*
 * Wraps ApprovalsTab as a composable function object bound to one Prefs instance.
 */
package net.cydaria.wx

import androidx.compose.runtime.Composable

@Suppress("FunctionNaming")
internal class ApprovalsTabContent(
    private val prefs: Prefs,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = ApprovalsTab(prefs)
}
