/*
 * Broadcasts change notices without suspending; with no collectors, a ping is simply lost.
 */
package net.cydaria.wx

import kotlinx.coroutines.flow.MutableSharedFlow

object LiveUpdates {
    val changed = MutableSharedFlow<String>(extraBufferCapacity = 16)
    fun ping(what: String = "") { changed.tryEmit(what) }
}
