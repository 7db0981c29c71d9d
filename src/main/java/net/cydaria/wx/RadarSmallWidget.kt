package net.cydaria.wx

/** Home-screen small radar widget. */
class RadarSmallWidget : OsdWidget("radar_small")
