/*
 * Declares a widget class that passes the key "wx_medium" to OsdWidget.
 */
package net.cydaria.wx

class WeatherMediumWidget : OsdWidget("wx_medium")
