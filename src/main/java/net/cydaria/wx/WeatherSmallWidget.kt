/*
 * Declares a widget class that passes the key "wx_small" to OsdWidget.
 */
package net.cydaria.wx

class WeatherSmallWidget : OsdWidget("wx_small")
