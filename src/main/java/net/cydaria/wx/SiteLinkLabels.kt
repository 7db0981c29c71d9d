/*
 * The labels of SiteLinks's two buttons.
 */
package net.cydaria.wx

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun radarLinkLabel() { Text("Radar") }

@Composable
fun forecastLinkLabel() { Text("Forecast") }
