package net.cydaria.wx

/** The point a radar view centres on, with the place name for its label. */
data class RadarFocus(val lat: Double, val lon: Double, val name: String)
