/*
 * Names the refresh paces, from driving to calm.
 */
package net.cydaria.wx

/** Refresh pace. */
enum class Pace {
    DRIVING,
    SEVERE,
    NORMAL,
    CALM,
}
