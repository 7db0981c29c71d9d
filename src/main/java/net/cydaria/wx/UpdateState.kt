/*
 * The update flow's states: Downloading carries pct, and Failed carries the reason text shown to
 * the user.
 */
package net.cydaria.wx

sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class Downloading(val pct: Int) : UpdateState()
    object Installing : UpdateState()
    object NeedsPermission : UpdateState()
    object Done : UpdateState()
    data class Failed(val why: String) : UpdateState()
}
