/*
 * Returned from a DisposableEffect so that when the effect leaves composition the given observer
 * is removed from the lifecycle.
 */
package net.cydaria.wx

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class TourLifecycleDisposable(
    private val life: Lifecycle,
    private val obs: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = life.removeObserver(obs)
}
