/*
 * Reports whether the phone is set up to deliver alerts and opens the system Settings screen that
 * fixes each failing item. The status checks read permissions, notification channel importance,
 * battery optimization and background data restriction without changing anything. problemCount
 * turns those checks into one number, counting the location checks only when prefs.watchMe is set
 * and leaving out battery optimization, which the Permissions screen shows as optional.
 * All navigation goes through go, which starts an intent as a new task and tries a fallback intent
 * only if the first start throws.
 */
package net.cydaria.wx

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Phone health: notifications on, alert channels not muted, battery unrestricted, background data OK,
// location granted. Each status is paired with a tap-through to the matching system Settings screen.
object PhoneHealth {

    // MARK: Status

    fun notificationsOn(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** POST_NOTIFICATIONS is a runtime permission only on Android 13+; before that there is nothing to check. */
    fun notificationPermission(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    ctx, android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

    data class Channel(val id: String, val name: String, val on: Boolean)

    /** Every channel we ship alerts on. Before Android 8 there are no channels, so this returns nothing. */
    fun channels(ctx: Context): List<Channel> {
        /**
         * On Android 7 and earlier this returns an empty list, so callers such as alertProblem and
         * problemCount see no channel switched off there.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
        AlertNotifier.createChannels(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        /**
         * Any of the four ids for which getNotificationChannel returns null is dropped by
         * mapNotNull, so the list can hold fewer than four entries.
         */
        return listOf(
            "wx_severe", "wx_nearby",
            "wx_connection", "wx_running",
        ).mapNotNull { id ->
            val channel = nm.getNotificationChannel(id) ?: return@mapNotNull null
            // A channel counts as on at any importance above IMPORTANCE_NONE, so a channel the
            // user lowered to silent or minimal still reports on.
            Channel(id, channel.name.toString(), channel.importance != NotificationManager.IMPORTANCE_NONE)
        }
    }

    /**
     * True only when this package is exempt from battery optimizations; an app that is merely
     * unrestricted in other ways still returns false.
     */
    fun batteryUnrestricted(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)

    /**
     * Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as a problem. The DISABLED and WHITELISTED
     * statuses both pass, so Data Saver being on with this app exempted is fine.
     */
    fun backgroundDataOk(ctx: Context): Boolean =
        (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    // Precise and any-location are kept separate from background.

    fun preciseLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    fun anyLocation(ctx: Context): Boolean = WatchService.hasLocation(ctx)

    /** Pre-Q there is no separate background permission, so it is never reported missing there. */
    fun backgroundLocation(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    ctx, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

    /** True when notifications are off or an alert channel (other than the running one) is switched off. */
    fun alertProblem(ctx: Context): Boolean =
        !notificationsOn(ctx) ||
                channels(ctx).any { !it.on && it.id != "wx_running" }

    /** How many of the checks above are failing. */
    fun problemCount(ctx: Context, prefs: Prefs): Int = listOf(
        !notificationsOn(ctx),
        channels(ctx).any { !it.on },
        !backgroundDataOk(ctx),
        prefs.watchMe && !anyLocation(ctx),
        prefs.watchMe && anyLocation(ctx) && !backgroundLocation(ctx),
    ).count { it }

    // MARK: Navigation

    private fun go(ctx: Context, intent: Intent, fallback: Intent? = null) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. If no activity
        // handles the intent, startActivity throws and the fallback is tried instead.
        try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // runCatching swallows a failure of the fallback too, so with no usable screen, or a
            // null fallback, the call does nothing rather than crash.
            runCatching { fallback?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
        }
    }

    /**
     * The package: URI points the details screen at this app. Every opener below uses this screen
     * as its fallback or as its pre-Android 8 screen.
     */
    fun appDetails(ctx: Context): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}")
    )

    fun openAppSettings(ctx: Context) = go(ctx, appDetails(ctx))

    fun openNotificationSettings(ctx: Context) {
        // The per-app notification screen needs Android 8 or later; older versions go straight to
        // app details.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        } else appDetails(ctx)
        go(ctx, intent, appDetails(ctx))
    }

    /**
     * For example, openChannelSettings(ctx, "wx_severe") on Android 8 or later opens just that
     * channel's page, with app details as the fallback.
     */
    fun openChannelSettings(ctx: Context, id: String) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, id)
        } else appDetails(ctx)
        go(ctx, intent, appDetails(ctx))
    }

    fun openBatterySettings(ctx: Context) {
        // This asks for the exemption through a direct system dialog for this package. If that
        // intent cannot start, the general battery optimization list opens instead.
        go(
            ctx,
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${ctx.packageName}")
            ),
            fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
    }

    fun openDataSettings(ctx: Context) {
        go(
            ctx,
            Intent(
                Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:${ctx.packageName}")
            ),
            fallback = appDetails(ctx),
        )
    }
}
