/*
 * A snapshot of the phone's power: whether it is charging, the battery percentage (-1 when
 * unknown) and whether Battery Saver is on. lowPower is what the pace and the stream follow: it
 * holds with Battery Saver on, or with the battery at 15% or less while not charging. read takes
 * the battery level from the sticky battery broadcast and the saver flag from PowerManager.
 */
package net.cydaria.wx

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager

data class PowerState(val charging: Boolean, val percent: Int, val saver: Boolean) {
    /** Battery Saver on, or a low battery that is not being charged. */
    val lowPower: Boolean
        get() = saver || (!charging && percent in 0..LOW_PERCENT)

    companion object {
        /** Android's own low-battery level. */
        private const val LOW_PERCENT = 15

        fun read(ctx: Context): PowerState {
            // The sticky broadcast is returned at once without registering anything; null leaves
            // the level unknown.
            val b: Intent? = try {
                ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            } catch (e: Exception) { null }
            val level = b?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = b?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            val percent = if (level >= 0 && scale > 0) level * 100 / scale else -1
            val plugged = (b?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            val saver = try {
                (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
            } catch (e: Exception) { false }
            return PowerState(plugged, percent, saver)
        }
    }
}
