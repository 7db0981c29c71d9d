/*
 * Counts written out with the right plural.
 */
package net.cydaria.wx

object Plural {
    fun countSites(n: Int): String = if (n == 1) "1 site" else "$n sites"
}
