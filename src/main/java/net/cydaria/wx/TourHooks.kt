/*
 * Holds a no-op lambda that a screen replaces for the tour to call.
 */
package net.cydaria.wx

// Hook the tour calls; a screen assigns the lambda to run.
object TourHooks {
    var askOldWay: () -> Unit = {}
}
