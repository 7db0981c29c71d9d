/*
 * Receives the delete intent of each alert notification: once an alert is swiped away, the grouped
 * summary is rebuilt from the alerts still showing, and removed when none is left.
 */
package net.cydaria.wx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlertDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AlertNotifier.postSummary(context)
    }
}
