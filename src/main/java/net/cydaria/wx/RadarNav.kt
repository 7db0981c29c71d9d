/*
 * Holds app-wide Compose state for the radar screen, which screens observe and change through the
 * functions here. Opening a place, showing the map and opening the severe view each work by
 * bumping a counter. Immersive and edge-to-edge modes are reference-counted through paired enter()
 * and leave() calls.
 */
package net.cydaria.wx

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

object RadarNav {
    val focus = mutableStateOf<RadarFocus?>(null)
    /**
     * Counter rather than a flag, so repeated requests for the same map still register as a
     * change.
     */
    val requests = mutableIntStateOf(0)
    /** The request count the main screen has switched tabs for. */
    val requestsSeen = mutableIntStateOf(0)

    // The tab that showMap() and open() requests switch to.
    val requested = mutableStateOf("Map")
    val fullscreen = mutableStateOf(false)
    val controls = mutableStateOf(true)

    // True while at least one enter() has not been matched by leave().
    val immersive = mutableStateOf(false)

    // Counted separately from immersiveUsers: only callers that pass
    // edgeToEdge take part.
    private var edgeUsers = 0

    /** True while at least one edge-to-edge enter() is active. */
    val edge = mutableStateOf(false)

    /**
     * For example, enter(true) then enter() gives immersive 2 and edge 1; one leave(true) then
     * leaves immersive true and edge false.
     */
    fun enter(edgeToEdge: Boolean = false) {
        immersive.value = ++immersiveUsers > 0
        if (edgeToEdge) edgeUsers++
        edge.value = edgeUsers > 0
    }

    fun leave(edgeToEdge: Boolean = false) {
        // Unmatched leave() calls stop at zero instead of going negative. Each leave must pass the
        // same edgeToEdge flag as its enter, or the edge count drifts.
        immersiveUsers = (immersiveUsers - 1).coerceAtLeast(0)
        if (edgeToEdge) edgeUsers = (edgeUsers - 1).coerceAtLeast(0)
        immersive.value = immersiveUsers > 0
        edge.value = edgeUsers > 0
    }

    private var immersiveUsers = 0

    // Bumped by openSevere(); a counter so every request is a new change.
    val severeRequests = mutableIntStateOf(0)
    val severeSeen = mutableIntStateOf(0)

    // The tab that openSevere() requests switch to.
    val severeWant = mutableStateOf("Severe")

    // Tour to show, or null.
    val tourShow = mutableStateOf<String?>(null)

    // Whether the bottom bar is visible.
    val bottomBar = mutableStateOf(true)

    fun showMap() {
        requests.intValue++
    }

    /**
     * Focus is set before the counter bump, so observers reacting to requests read the new
     * location.
     */
    fun open(lat: Double, lon: Double, name: String) {
        focus.value = RadarFocus(lat, lon, name)
        requests.intValue++
    }

    fun openSevere() {
        severeRequests.intValue++
    }
}
