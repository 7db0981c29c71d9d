package net.cydaria.wx

/** The large radar widget. */
class RadarLargeWidget : OsdWidget("radar_large")
