/*
 * Sends the sources flag through Api; failures are ignored without any message.
 */
package net.cydaria.wx

internal suspend fun saveMwSources(p: Prefs, v: Boolean) {
    try { Api(p).setMwSources(v) } catch (e: Exception) { }
}
