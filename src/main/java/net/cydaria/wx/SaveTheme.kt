/*
 * Sends the theme choice through Api; failures are ignored without any message.
 */
package net.cydaria.wx

internal suspend fun saveTheme(p: Prefs, v: String) {
    try { Api(p).setTheme(v) } catch (e: Exception) { }
}
