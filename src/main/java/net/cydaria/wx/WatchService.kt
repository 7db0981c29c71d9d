/*
 * Keeps a weather-alert link alive as a long-running Android service: it holds a
 * server-sent-events stream open, tracks the owner's location at a pace chosen from driving,
 * severe weather, calm conditions and power state, and posts fixes to the server. repace is the
 * hub. Fixes, ticks, conditions refreshes, system broadcasts and companion calls all funnel into
 * it; it picks a Pace, restarts location requests when needed, rewrites the notification line,
 * then calls applyMode to decide whether the stream and foreground state should exist. Each stream
 * carries a generation number so late callbacks from a replaced connection are dropped, and
 * reconnects go through exponential backoff or a short recovery burst. Location and timer work
 * runs on the main looper, blocking API calls run on one io thread and hand results back with
 * main.post, and the companion's volatile flags are shared with the UI and the static entry
 * points.
 */
package net.cydaria.wx

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.app.UiModeManager
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

import org.json.JSONObject

class WatchService : Service() {

  /**
   * Main-looper handler for all timers; the RECONNECT, TICK and RECOVER tokens let each kind of
   * pending runnable be cancelled on its own with removeCallbacksAndMessages.
   */
  internal val main = Handler(Looper.getMainLooper())
  private var source: EventSource? = null
  /**
   * Bumped by connect, closeLive and onDestroy; each stream listener captures the value it was
   * created with and ignores callbacks once it differs. Volatile because the OkHttp callback
   * threads read it.
   */
  @Volatile private var gen = 0

  private lateinit var prefs: Prefs
  private lateinit var api: Api
  /**
   * A single thread, so blocking API calls (conditions, location posts, acks, ahead checks) run
   * one at a time in submission order; it is shut down in onDestroy.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()

  private val RECONNECT = Any()
  /**
   * Reconnect delay: starts at 5 s and doubles per scheduleReconnect up to 300 s (5, 10, 20, 40,
   * 80, 160, 300 s). onOpen resets it to 5 s, and an abandoned recovery sets it to 60 s.
   */
  private var backoff = 5_000L

  private var locationManager: LocationManager? = null
  /**
   * Shared by the GPS tick loop and the ZIP tick loop; both clear it before posting, so at most
   * one loop is pending.
   */
  private val TICK = Any()
  /**
   * Fix and wall-clock time of the last POST attempt; maybeSend measures both distance and
   * interval from these.
   */
  private var lastSent: Location? = null
  private var lastSentAt = 0L
  /**
   * True only after startForeground returned; updateNotification and dropForeground are no-ops
   * while it is false.
   */
  private var isFg = false
  /**
   * Guards the one-time setup in onStartCommand. stopped is set by onTaskRemoved and onDestroy,
   * cleared by each start command, and most methods return early while it is set.
   */
  private var started = false
  private var stopped = false
  private var power = PowerState(false, -1, false)
  /**
   * The battery-saver value the current stream request was built with; repace reconnects when
   * power.lowPower no longer matches it.
   */
  private var alertsOnly = false
  // Driving detection + pace
  private val motion = MotionTracker()
  private var pace = Pace.NORMAL
  /**
   * True while a possible drive is being confirmed without activity recognition; it forces
   * two-minute sampling and drops the 200 m distance filter.
   */
  private var confirming = false
  /**
   * Where the phone last settled; farCandidate holds a far fix that still needs confirming before
   * it becomes the new anchor.
   */
  private var anchor: Location? = null
  private var farCandidate: Location? = null
  /**
   * Wall-clock ms of the last real move and the last usable fix; 0 means none yet.
   */
  private var lastMovedAt = 0L
  private var lastFixAt = 0L
  /**
   * Label of the signal that last made drivingNow true; empty otherwise.
   */
  private var drivingWhy = ""
  /**
   * Throttle for maybeAhead; zeroed when pace leaves DRIVING so the next drive checks on its first
   * fix.
   */
  private var lastAheadAt = 0L
  private var carMode = false          // Android Auto / driving uimode
  private var carBt = false            // paired car's Bluetooth connected
  private var netCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * Last default-network transport seen; null until the first capability report, so that report
   * alone never triggers recovery.
   */
  private var transport: String? = null
  /**
   * Set by onLost and cleared by the next capability report, which then forces a recovery.
   */
  private var lostNetwork = false
  /**
   * Latest foreground notification text, reused when a swiped-away notice is reposted or the
   * service restarts.
   */
  private var lastText = "Watching your sites"
  private var recoverTries = 0
  private val RECOVER = Any()

  // Id this phone's own location carries in alert and status events.
  private val myPhoneId: String by lazy {
    "me-${prefs.username ?: ""}-" +
      Regex("[^a-z0-9_-]").replace(prefs.deviceId.lowercase(Locale.ROOT), "").take(40)
  }

  /**
   * Every build records its text in lastText, so reposts and restarts show the latest line.
   */
  private fun buildNotification(text: String): Notification {
    lastText = text
    // The delete intent uses request code 2 and the content intent code 1, so the two
    // PendingIntents stay distinct.
    val b = NotificationCompat.Builder(this, "wx_running")
      .setSmallIcon(R.drawable.ic_stat_wx)
      .setColor(0xFF072744.toInt())
      .setContentTitle("OSD Weather Watch")
      .setContentText(text)
      .setOngoing(true)
      .setShowWhen(false)
      .setOnlyAlertOnce(true)
      .setSilent(true)                           // no sound/vibration when it refreshes
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      // Swiping it away sends REPOST, which brings it back.
      .setDeleteIntent(
        PendingIntent.getService(
          this, 2,
          Intent(this, WatchService::class.java).setAction(ACTION_REPOST),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      )
      .setContentIntent(
        PendingIntent.getActivity(
          this, 1, Intent(this, MainActivity::class.java),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
      )
    return b.build()
  }

  // Promote to a foreground service; the location type is added only while
  // the owner's location is watched and permitted.
  private fun goForeground(text: String) {
    val notif = buildNotification(text)
    try {
      // From API 29 startForeground takes a type; API 34 and up declare special use, older
      // releases data sync.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        }
        // The location type is requested only when the owner is watched and a location permission
        // is held; if the system still refuses it, the retry below drops it.
        val withLocation = if (prefs.watchMe && hasLocation(this)) {
          type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
          type
        }
        try {
          startForeground(NOTIF_ID, notif, withLocation)
        } catch (se: Exception) {
          // The location type can be refused; stay up without it rather than die.
          startForeground(NOTIF_ID, notif, type)
        }
      } else {
        startForeground(NOTIF_ID, notif)
      }
      // Set only once a startForeground call has returned.
      isFg = true
    } catch (e: Exception) {
      isFg = false     // can't promote (restricted background start) -- keep running
    }
  }

  // Step back to a plain background service; only the persistent
  // notification goes away.
  private fun dropForeground() {
    // Nothing to undo unless goForeground succeeded.
    if (!isFg) return
    try {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    } catch (e: Exception) {}
    isFg = false
  }

  // Without push the live stream and foreground notice always run. With push
  // the stream runs only while the app is on screen, the foreground notice only
  // while the pace needs it, and the service stops when neither applies.
  private fun applyMode() {
    if (stopped) return
    if (!pushMode(this)) {
      if (!isFg) goForeground(connectedText())
      // While recovering, recovery ticks own connecting, so no second connect is started here.
      if (source == null && !recovering) connect()
      return
    }
    val needFg = needForeground()
    // Example: push mode, app off screen, NORMAL pace, no severe hold: the stream closes, the
    // notice goes away, and the service stops.
    if (!onScreen && !needFg) {
      closeLive()
      dropForeground()
      // Stopping is deferred to a posted re-check, so a screen-on or severe change handled in the
      // same main-loop turn keeps the service alive.
      main.post {
        if (!stopped && pushMode(this) && !onScreen && !needForeground()) stopSelf()
      }
      return
    }
    if (needFg && !isFg) goForeground(connectedText())
    // Push mode at calm or normal pace with the app on screen: stay a plain service with a live
    // stream.
    if (!needFg) dropForeground()
    if (onScreen) {
      if (source == null && !recovering) connect()
    } else if (source != null) {
      closeLive()
    }
  }

  // Driving, severe weather, or a severe hold keep the service in the foreground.
  private fun needForeground(): Boolean =
    pace == Pace.DRIVING || pace == Pace.SEVERE || System.currentTimeMillis() < severeHoldUntil

  /**
   * Incrementing gen first makes the cancelled stream's onClosed or onFailure return early, so no
   * reconnect gets scheduled.
   */
  private fun closeLive() {
    gen++
    source?.cancel()
    source = null
    connected = false
    recovering = false
    main.removeCallbacksAndMessages(RECONNECT)
    main.removeCallbacksAndMessages(RECOVER)
    LiveUpdates.ping("disconnected")
  }

  /**
   * The stream is wanted always outside push mode, and in push mode only while the app is on
   * screen.
   */
  private fun liveWanted(): Boolean = !pushMode(this) || onScreen

  internal fun updateNotification(text: String) {
    // Refreshes only while foreground, so no ongoing notice appears for a background service; a
    // SecurityException from notify is swallowed.
    if (!isFg) return
    try {
      NotificationManagerCompat.from(this).notify(NOTIF_ID, buildNotification(text))
    } catch (e: SecurityException) {}
  }

  // Power, car mode, car Bluetooth and unlock broadcasts.
  private val systemReceiver =
    object : android.content.BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
          Intent.ACTION_BATTERY_CHANGED,
          Intent.ACTION_POWER_CONNECTED,
          Intent.ACTION_POWER_DISCONNECTED,
          PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
            // Battery-changed fires on every level change; repace runs only when lowPower or
            // charging actually flips.
            val fresh = PowerState.read(this@WatchService)
            val changed = fresh.lowPower != power.lowPower || fresh.charging != power.charging
            power = fresh
            if (changed) repace("power")
          }
          Intent.ACTION_USER_PRESENT -> Widgets.catchUp(this@WatchService)
          UiModeManager.ACTION_ENTER_CAR_MODE -> {
            carMode = true; repace("car")
          }
          UiModeManager.ACTION_EXIT_CAR_MODE -> {
            carMode = false
            // Leaving car mode clears both the shared Motion hint and the local speed tracker, so
            // drivingNow cannot stay true on stale readings.
            Motion.leftVehicle(); motion.reset()   // driving hint goes with it
            repace("car")
          }
          BluetoothDevice.ACTION_ACL_CONNECTED,
          BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
            val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // Only devices Vehicle recognises as a car change carBt; other Bluetooth links are
            // ignored.
            if (Vehicle.isCarDevice(this@WatchService, dev)) {
              carBt = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
              if (!carBt) {
                Motion.leftVehicle(); motion.reset()
              }
              repace("bluetooth")
            }
          }
        }
      }
    }

  private fun registerSystemWatchers() {
    val f = IntentFilter().apply {
      addAction(Intent.ACTION_BATTERY_CHANGED)
      addAction(Intent.ACTION_POWER_CONNECTED)
      addAction(Intent.ACTION_POWER_DISCONNECTED)
      addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
      addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
      addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
      addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
      addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
      addAction(Intent.ACTION_USER_PRESENT)
    }
    try {
      // A failed registration is swallowed, leaving the service without power, car and unlock
      // signals rather than crashing.
      ContextCompat.registerReceiver(this, systemReceiver, f, ContextCompat.RECEIVER_EXPORTED)
    } catch (e: Exception) {}

    // A transport change, or a network coming back after being lost, can leave
    // the stream dead without a prompt failure callback: rebuild it.
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Network callbacks arrive off the main thread, so each one posts to main before touching
    // transport or lostNetwork.
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        val t = when {
          caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
          caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
          caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
          else -> "other"
        }
        main.post {
          // Example: the first report turns null into "wifi" with no recovery; a later "cellular"
          // report recovers; an onLost followed by any report also recovers, even on the same
          // transport.
          val changed = (transport != null && t != transport) || lostNetwork
          transport = t
          lostNetwork = false
          if (changed) startRecovery("network")
        }
      }
      override fun onLost(network: Network) {
        main.post { lostNetwork = true }
      }
    }
    try {
      cm.registerDefaultNetworkCallback(cb)
      netCallback = cb
    } catch (e: Exception) {}
  }

  private fun unregisterSystemWatchers() {
    // Each unregister is wrapped because registration may have failed or never happened.
    try { unregisterReceiver(systemReceiver) } catch (e: Exception) {}
    netCallback?.let { cb ->
      try {
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb)
      } catch (e: Exception) {}
    }
    netCallback = null
  }

  override fun onCreate() {
    super.onCreate()
    // Published so companion helpers can post work into this instance; onDestroy clears it only if
    // it still points here.
    instance = this
    // prefs and api must be set before myPhoneId, connect or any repace runs.
    prefs = Prefs(this)
    api = Api(prefs)
    AlertNotifier.createChannels(this)
    Speaker.init(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Swiped-away notice: just put it back while the stream is up.
    if (intent?.action == ACTION_REPOST && source != null) {
      if (isFg) updateNotification(lastText)
      return START_STICKY
    }
    val pushMode = pushMode(this)
    // A sticky restart delivers a null intent, so the default applies: foreground unless push mode
    // is on.
    val fg = intent?.getBooleanExtra(EXTRA_FG, !pushMode) ?: !pushMode
    if (fg) {
      // Promotion comes before any early return, so a start through startForegroundService always
      // reaches startForeground.
      goForeground(if (started) lastText else "Starting weather watch\u2026")
    }
    // Without a token there is nothing to stream; stop and don't ask to be restarted.
    if (prefs.token == null) { stopSelf(); return START_NOT_STICKY }
    val closedNow = AppClose.isClosed(this)
    if (closedNow) {
      dropForeground()
      stopSelf()
      return START_NOT_STICKY
    }
    // A fresh start command revives a service that was marked stopped.
    stopped = false
    if (!started) {
      started = true
      power = PowerState.read(this)
      // Seeded from the current power state so the first repace does not force a reconnect.
      alertsOnly = power.lowPower
      carMode = Vehicle.carMode(this)
      registerSystemWatchers()
      Motion.start(this)
      // A car already connected at start never sends ACL_CONNECTED.
      Vehicle.checkConnectedCar(this) { connected ->
        main.post {
          if (connected != carBt) {
            carBt = connected
            repace("bluetooth")
          }
        }
      }
      // force skips the two-minute throttle so conditions load at once.
      fetchConditions(force = true)
      Push.register(this)
    }
    val action = intent?.action
    // The Reconnect action always runs a full recovery, even if a stream exists; any other start
    // connects only when none is open.
    if (action == ACTION_RECONNECT) {
      startRecovery("button")
    } else if (source == null) {
      connect()
    }
    // "start" always restarts location requests, whatever the pace.
    repace("start")
    // In push mode the system is not asked to recreate the service after it is killed.
    return if (pushMode) START_NOT_STICKY else START_STICKY
  }

  // Notification text while connected: the current pace line, or the default.
  internal fun connectedText(): String {
    // paceText is written by repace, so until the first repace the default line is shown.
    if (paceText.isNotBlank()) return paceText
    return "Watching your sites" +
      (if (prefs.watchMe) " and your location" else "")
  }

  /**
   * Integer division: 5 min gives "5 min", 90 min gives "1 hour", 120 min gives "2 hours".
   */
  private fun minutes(ms: Long): String =
    if (ms >= HOUR) "${ms / HOUR} hour${if (ms >= 2 * HOUR) "s" else ""}" else "${ms / MIN} min"

  /** How often to SAMPLE the location. */
  private fun sampleMs(): Long =
    if (confirming) 120_000L
    else when (pace) {
      // While confirming a drive, sampling is two minutes whatever the pace. A drive on a charger
      // samples every 5 min, otherwise every 15.
      Pace.DRIVING -> if (power.charging) 5 * MIN else 15 * MIN
      Pace.SEVERE -> if (power.lowPower) 15 * MIN else 5 * MIN
      Pace.NORMAL -> if (power.lowPower) 2 * HOUR else 15 * MIN
      Pace.CALM -> when {
        // With activity recognition, calm pace samples only every two hours and relies on motion
        // events to re-pace.
        Motion.available(this) -> 120 * MIN
        power.lowPower -> 30 * MIN
        else -> 15 * MIN
      }
    }

  /** How often to actually POST the location to the server. */
  private fun sendMs(): Long =
    when (pace) {
      // The same as sampleMs except that CALM always sends every two hours and confirming has no
      // effect.
      Pace.DRIVING -> if (power.charging) 5 * MIN else 15 * MIN
      Pace.SEVERE -> if (power.lowPower) 15 * MIN else 5 * MIN
      Pace.NORMAL -> if (power.lowPower) 2 * HOUR else 15 * MIN
      Pace.CALM -> 2 * HOUR
    }

  // Compute pace and re-pace the location loop. Called on fixes, ticks,
  // conditions refreshes, and power/driving/screen/mode changes.
  internal fun repace(reason: String) {
    if (stopped) return
    // Order sets priority: driving beats severe, severe (or a hold) beats the adaptive choice, and
    // with adaptive off pace never drops below NORMAL.
    val newPace = when {
      drivingNow() -> Pace.DRIVING
      Conditions.fast(prefs) || System.currentTimeMillis() < severeHoldUntil -> Pace.SEVERE
      !prefs.adaptive -> Pace.NORMAL
      Conditions.calm(prefs) -> Pace.CALM
      else -> Pace.NORMAL
    }
    // Battery saver turned on or off: reconnect so the stream follows it.
    if (power.lowPower != alertsOnly) {
      alertsOnly = power.lowPower
      // Only an open stream is rebuilt; a later connect already uses the new alertsOnly.
      if (source != null) connect()
    }
    val changed = newPace != pace
    if (changed) {
      pace = newPace
      // A fresh drive then gets an ahead check on its first fix.
      if (pace != Pace.DRIVING) lastAheadAt = 0L
    }
    // "fix" restarts without reseeding, so onFix never re-enters itself through lastKnown; ticks
    // and conditions restart only when the pace changed.
    if (changed || reason == "start" || reason == "power" || reason == "confirm") {
      startLocation(reseed = reason != "fix")
    }
    val common = Conditions.headline(prefs)
    val detail = when (pace) {
      Pace.DRIVING -> "Driving: checking the road ahead every ${minutes(sendMs())}"
      // Prefers the server headline; otherwise chooses the severe wording when severe weather is
      // near or a hold is active.
      Pace.SEVERE -> "${common ?: if (Conditions.severeNear(prefs) || System.currentTimeMillis() < severeHoldUntil) "Severe weather near you" else "Weather near you"}: checking every ${minutes(sendMs())}"
      Pace.NORMAL -> if (common != null) "$common: checking every ${minutes(sendMs())}" else "Checking every ${minutes(sendMs())}"
      Pace.CALM -> "${Conditions.nearby(prefs) ?: "Calm weather"} in your area"
    }
    val what = if (power.lowPower) "Battery saver: live updates paused, alerts on. " else ""
    paceText = what +
      (if (!prefs.watchMe || !hasLocation(this)) "Watching your sites" else detail)
    // updateNotification itself still requires foreground; connected alone does not post one.
    if (connected || isFg) updateNotification(connectedText())
    LiveUpdates.ping("pace")
    // Last, so the pace just chosen decides foreground and stream state.
    applyMode()
  }

  // Car mode always counts as driving. Otherwise recent movement or a recent
  // in-vehicle activity is required, then corroborated by activity
  // recognition when available, else by car Bluetooth or driving speed.
  private fun drivingNow(): Boolean {
    drivingWhy = ""
    if (carMode) {
      drivingWhy = "Android Auto / car mode"
      return true
    }
    // Fresh fixes with no move for fifteen minutes veto driving even if Motion still reports a
    // vehicle.
    if (stationary()) return false
    val now = System.currentTimeMillis()
    // Example: a move 30 min ago with any recorded fix counts as running; a move 50 min ago does
    // not.
    val running = lastMovedAt > 0 && (now - lastMovedAt) < 45 * MIN && lastFixAt > 0
    val recentVehicle =
      Motion.inVehicle == true && Motion.changedAt > 0 && (now - Motion.changedAt) < 45 * MIN
    if (!running && !recentVehicle) return false
    val ar = Motion.available(this)
    // Still for more than ten minutes.
    val grace = 10 * MIN
    // True once the still state has lasted more than ten minutes.
    val stillRecent = Motion.stillSince > 0 && (now - Motion.stillSince) > grace
    if (ar) {
      val drive =
        when {
          // A vehicle reading is overridden by more than ten minutes of stillness, unless car
          // Bluetooth is connected.
          Motion.inVehicle == true -> !stillRecent || carBt  // fresh ride says "in a vehicle"
          Motion.inVehicle == false -> false                 // sensor says we're not in a vehicle
          else -> carBt || motion.driving       // unknown: trust corroboration
        }
      if (drive) {
        drivingWhy = if (Motion.inVehicle == true) "Google: in a vehicle"
        else if (carBt) "car Bluetooth" else "moving at driving speed"
      }
      return drive
    }
    // Without activity recognition, only car Bluetooth or the tracker's speed can make this true.
    val drive = carBt || motion.driving
    if (drive) drivingWhy = if (carBt) "car Bluetooth" else "moving at driving speed"
    return drive
  }

  // Track where we last settled and when we last really moved.
  private fun noteMovement(loc: Location) {
    val now = System.currentTimeMillis()
    // A stale fix is ignored entirely and does not even refresh lastFixAt.
    if (loc.time > 0 && now - loc.time > 20 * MIN) return   // too old to count
    lastFixAt = now
    val anchor = this.anchor
    // A missing accuracy counts as 500 m, which raises the move threshold to 1000 m. Accuracy 30 m
    // gives 400 m; 300 m gives 600 m.
    val accuracy = if (loc.hasAccuracy()) loc.accuracy else 500f
    if (anchor == null) {
      this.anchor = loc
      // The first anchor sets a baseline time so stationary() has something to measure from.
      if (lastMovedAt == 0L) lastMovedAt = now     // baseline, not movement
      return
    }
    // Ignore ordinary spread around one spot: a move must exceed the larger of
    // 400 m or twice the reported error.
    if (anchor.distanceTo(loc) > maxOf(400f, accuracy * 2f)) {
      // A far fix counts only if it is precise, clearly moving, or confirms an
      // earlier far candidate; otherwise it waits as the candidate.
      val previous = farCandidate
      // Example: a GPS fix at 20 m accuracy moves the anchor at once; a network fix at 80 m moving
      // 8 m/s also does; a network fix at 300 m with no speed waits as the candidate.
      val credibleTravel =
        (loc.hasAccuracy() && loc.accuracy < 50f && loc.provider == LocationManager.GPS_PROVIDER) ||
          (loc.hasSpeed() && loc.speed > 5f && loc.hasAccuracy() && loc.accuracy < 100f)
      // A newer far fix confirms when the previous candidate was also far from the anchor, using
      // this fix's accuracy for the threshold.
      val confirmed = previous != null && loc.time > previous.time &&
        previous.distanceTo(anchor) > maxOf(400f, accuracy * 2f)
      if (credibleTravel || confirmed) {
        this.anchor = loc
        lastMovedAt = now
        farCandidate = null
      } else {
        farCandidate = loc
      }
    } else {
      // A fix back near the anchor discards any pending candidate.
      farCandidate = null
    }
  }

  // When no fix has arrived for twenty minutes, ask for one directly, at most
  // every ten minutes.
  @SuppressLint("MissingPermission")
  private fun askFreshLocation() {
    val now = System.currentTimeMillis()
    if (now - lastFixAt < 20 * MIN || now - freshAskedAt < 10 * MIN) return
    if (!hasLocation(this)) return
    freshAskedAt = now
    val mgr = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val hasNetwork = try {
      mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) { false }
    // Network is preferred for a quick answer; GPS is the fallback when it is off.
    val provider = if (hasNetwork) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
    try {
      // One-shot request delivered on the main executor and fed through onFix like any update.
      LocationManagerCompat.getCurrentLocation(
        mgr, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(this)
      ) { loc ->
        if (loc != null && !stopped) onFix(loc)
      }
    } catch (e: Exception) {}
  }

  /** True when fixes are recent but none has moved us for fifteen minutes. */
  private fun stationary(): Boolean {
    val now = System.currentTimeMillis()
    // Example: a fix 5 min ago with the last move 20 min ago is stationary; with no fix for 25 min
    // it is not.
    return lastMovedAt > 0 && lastFixAt > 0 &&
      (now - lastFixAt) < 20 * MIN && (now - lastMovedAt) > 15 * MIN
  }

  internal fun fetchConditions(force: Boolean = false) {
    val now = System.currentTimeMillis()
    // The timestamp is set before the request, so a failed fetch still blocks non-forced fetches
    // for two minutes.
    if (!force && now - lastConditionsAt < 2 * MIN) return   // don't hammer
    lastConditionsAt = now
    io.execute {
      try {
        val body = api.conditionsBlocking()
        if (body != null) {
          Conditions.save(prefs, body)
          // Results are saved on the io thread; repace is posted because it touches main-thread
          // state.
          main.post { repace("conditions") }
        }
      } catch (e: Exception) {}
    }
  }

  private fun connect() {
    if (stopped || prefs.token == null || !liveWanted()) return
    // The generation is bumped before the old stream is cancelled, so that stream's closing
    // callbacks see a stale value and return.
    val myGen = ++gen
    source?.cancel()
    // Server-sent events stream; each connection is tagged with its generation
    // so callbacks from a replaced stream are ignored.
    val factory = EventSources.createFactory(Api.streamClient)
    // Battery saver asks the server for an alerts-only stream.
    val req = api.streamRequest(alertsOnly)
    source = factory.newEventSource(req, object : EventSourceListener() {

      // Runs on an OkHttp thread; recovered is posted to main because it clears handler tokens and
      // recovery state.
      override fun onOpen(eventSource: EventSource, response: Response) {
        if (myGen != gen) return
        connected = true
        // A successful open resets the backoff to 5 s.
        backoff = 5_000L
        main.post { recovered() }
        LiveUpdates.ping("connected")
        updateNotification(connectedText())
        // Catch up on alerts missed while disconnected, off the main thread.
        io.execute {
          try { AlertNotifier.catchUp(this@WatchService) } catch (e: Exception) {}
        }
      }

      override fun onEvent(
        eventSource: EventSource,
        id: String?,
        type: String?,
        data: String
      ) {
        if (myGen != gen) return
        // "hello" carries nothing to act on; other events are JSON with a "type" and an optional
        // "data" object.
        if (type == "hello") return
        try {
          val msg = JSONObject(data)
          val t = msg.optString("type")
          val payload = msg.optJSONObject("data")
          if (t == "alert" && payload != null) {
            val id = payload.optString("id").ifBlank { null }
            // Alerts with an id are acknowledged to the server on the io thread; those without one
            // are still shown.
            if (id != null) io.execute {
              try { api.ackAlertBlocking(id) } catch (e: Exception) {}
            }
            main.post { AlertNotifier.handle(this@WatchService, payload) }
            // An alert for this phone's own location: refresh conditions now.
            if (payload.optString("location_id") == myPhoneId) {
              main.post { fetchConditions(force = true) }
            }
          }
          // This phone's location changed status: refresh conditions.
          if (t == "status" && payload?.optString("id") == myPhoneId) {
            // A status change uses the throttled fetch, so several close together cause one
            // request.
            main.post { fetchConditions() }
          }
          // The quiet-hours payload is stored as raw JSON for others to read.
          if (t == "quiet" && payload != null) prefs.quietJson = payload.toString()

          // Settings changed on another device.
          if (t == "settings") {
            SettingsSync.refresh(this@WatchService, prefs)
          }

          // Every parsed event type, including unknown ones, is passed on to LiveUpdates;
          // unparsable data is dropped silently.
          LiveUpdates.ping(t)
        } catch (e: Exception) {}
      }

      // A server-side close retries through the normal backoff.
      override fun onClosed(eventSource: EventSource) {
        if (myGen != gen) return
        connected = false
        LiveUpdates.ping("disconnected")
        main.post { scheduleReconnect() }
      }

      override fun onFailure(
        eventSource: EventSource,
        t: Throwable?,
        response: Response?
      ) {
        if (myGen != gen) return
        connected = false
        LiveUpdates.ping("disconnected")
        // A 401 signs out and stops for good; any other failure retries with backoff.
        if (response?.code == 401) {
          // Unauthorized: sign out and stop instead of retrying.
          prefs.signOut()
          updateNotification("Signed out. Open the app to sign in again.")
          main.post { stopSelf() }
        } else {
          // Don't overwrite the recovery or disconnected text.
          if (!recovering && !disconnectedNotice) {
            updateNotification("Reconnecting to the weather server\u2026")
          }
          main.post { scheduleReconnect() }
        }
      }
    })
  }

  private fun scheduleReconnect() {
    // While recovering, recovery ticks own reconnecting; when no stream is wanted, nothing is
    // scheduled.
    if (stopped || recovering || !liveWanted()) return
    main.removeCallbacksAndMessages(RECONNECT)
    main.postAtTime(
      { connect() },
      RECONNECT,
      SystemClock.uptimeMillis() + backoff
    )
    // Doubled after scheduling, so this attempt waits the current value and the next one twice
    // that.
    backoff = (backoff * 2).coerceAtMost(300_000L)
  }

  // Tear down the link and rebuild it right now, then check on it every 20 s.
  private fun startRecovery(why: String) {
    if (stopped || !liveWanted()) return
    recovering = true            // own the notification from here until we know
    recoverTries = 0
    main.removeCallbacksAndMessages(RECONNECT)   // drop any pending backoff
    main.removeCallbacksAndMessages(RECOVER)
    // Only the Reconnect button gets the plain wording; every other reason reads as a network
    // change.
    updateNotification(if (why == "button") "Reconnecting to the weather server\u2026"
      else "Network changed: reconnecting\u2026")
    LiveUpdates.ping("reconnecting")
    // connect cancels any existing stream, so recovery always begins from a fresh connection.
    connect()
    // 20 s checks x 3 tries = about a minute.
    main.postAtTime({ recoveryTick() }, RECOVER, SystemClock.uptimeMillis() + 20_000L)
  }

  private fun recoveryTick() {
    if (stopped || !liveWanted()) { recovering = false; return }
    if (connected) { recovered(); return }
    // Trace: connect at 0 s; ticks at 20 s and 40 s find no link and reconnect; the tick at 60 s
    // gives up, so three attempts in about a minute.
    if (++recoverTries <= 2) {
      connect()
      main.postAtTime({ recoveryTick() }, RECOVER, SystemClock.uptimeMillis() + 20_000L)
      return
    }
    // Gave up recovering: hand off to the normal backoff, and only now
    // surface the disconnected state.
    recovering = false
    // In push mode no disconnected notice is shown.
    if (!pushMode(this)) showDisconnected()
    // After giving up, retries start at 60 s and double from there.
    backoff = 60_000L
    scheduleReconnect()
  }

  // The stream is back: end recovery and clear the disconnected notice.
  private fun recovered() {
    main.removeCallbacksAndMessages(RECOVER)
    recovering = false
    // The notice cancel and "online" ping happen only if the disconnected notice was shown.
    if (!disconnectedNotice) return
    disconnectedNotice = false
    try { NotificationManagerCompat.from(this).cancel(DISCONNECTED_ID) } catch (e: Exception) {}
    LiveUpdates.ping("online")
  }

  private fun showDisconnected() {
    disconnectedNotice = true
    updateNotification("Disconnected from the weather server")
    LiveUpdates.ping("offline")
    // The retry intent asks for foreground, so a foreground-service start (API 26 and up) reaches
    // startForeground even after the user has switched to push mode.
    val retryIntent = Intent(this, WatchService::class.java).setAction(ACTION_RECONNECT).putExtra(EXTRA_FG, true)
    val retry = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PendingIntent.getForegroundService(
        this, 3, retryIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    } else {
      PendingIntent.getService(
        this, 3, retryIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }
    val open = PendingIntent.getActivity(
      this, 4, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // A separate channel and id (DISCONNECTED_ID), so it coexists with the ongoing notice; request
    // codes 3 and 4 keep these PendingIntents apart.
    val n = androidx.core.app.NotificationCompat.Builder(this, "wx_connection")
      .setSmallIcon(R.drawable.ic_stat_wx)
      .setColor(0xFF0878B9.toInt())
      .setContentTitle("OSD Weather Watch is disconnected")
      .setContentText("Tap Reconnect to try again.")
      .setStyle(androidx.core.app.NotificationCompat.BigTextStyle()
        .bigText("The network changed and the app couldn't reach the weather server for a minute. Weather alerts can't reach this phone until it reconnects."))
      .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
      .setCategory(androidx.core.app.NotificationCompat.CATEGORY_ERROR)
      .setOnlyAlertOnce(true)
      .setContentIntent(open)
      .addAction(0, "Reconnect", retry)
      .build()
    try { NotificationManagerCompat.from(this).notify(DISCONNECTED_ID, n) } catch (e: SecurityException) {}
  }

  @SuppressLint("MissingPermission")
  private fun startLocation(reseed: Boolean = true) {
    // Existing registrations and ticks are cleared first, so repeated calls never stack listeners
    // or timers.
    stopLocation()
    main.removeCallbacksAndMessages(TICK)
    if (stopped || !prefs.watchMe) return
    // ZIP mode: no location providers, only a periodic post of the saved ZIP point.
    if (prefs.zipMode) {
      // ZIP mode always posts right away and needs no location permission.
      scheduleZipTick(reseed = true)
      return
    }
    if (!hasLocation(this)) return
    val mgr = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    locationManager = mgr

    // Ask for updates no more often than the current sample window; off the
    // road, also only after 200 m of movement.
    val sample = sampleMs()
    // Driving or confirming takes every update; otherwise the provider waits for 200 m of
    // movement.
    val moveM = if (pace == Pace.DRIVING || confirming) 0f else 200f
    // The passive provider picks up fixes other apps request, at a fixed one-minute minimum.
    requestUpdates(mgr, LocationManager.PASSIVE_PROVIDER, MIN, 0f)
    val hasNetwork = try { mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) } catch (e: Exception) { false }
    val active = if (hasNetwork) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER
    // One active provider at the sample interval: network if enabled, else GPS.
    requestUpdates(mgr, active, sample, moveM)
    // Driving on a charger: add GPS as well.
    if (pace == Pace.DRIVING && power.charging && hasNetwork) {
      requestUpdates(mgr, LocationManager.GPS_PROVIDER, sample, 0f)
    }

    // Seed immediately from the last known fix, then poll on pace.
    if (reseed) lastKnown(this)?.let { onFix(it) }
    // The first tick runs one send interval from now.
    scheduleTick()
  }

  @SuppressLint("MissingPermission")
  private fun requestUpdates(mgr: LocationManager, provider: String, minTimeMs: Long, minDistanceM: Float) {
    try {
      // Passive is always registered; other providers only when enabled. All share one listener,
      // so one removeUpdates clears them all.
      if (provider == LocationManager.PASSIVE_PROVIDER || mgr.isProviderEnabled(provider)) mgr.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, Looper.getMainLooper())
    } catch (_: Exception) {}
  }

  private fun scheduleTick() {
    // The tick runs on the send interval, not the sample interval; when the guard fails the loop
    // ends until startLocation runs again.
    main.postAtTime(
      {
        // Re-read the last known fix on the current cadence.
        if (!stopped && prefs.watchMe && hasLocation(this)) {
          lastKnown(this)?.let {
            noteMovement(it)
            // force makes this send only once the interval is due, never early.
            maybeSend(it, true)
          }
          if (pace == Pace.DRIVING) lastKnown(this)?.let { maybeAhead(it) }
          askFreshLocation()    // no-op unless the provider has gone quiet too long
          // repace may restart location, which already posts a new tick; clearing TICK before
          // rescheduling leaves exactly one pending.
          repace("tick")
          main.removeCallbacksAndMessages(TICK)
          scheduleTick()
        }
      },
      TICK,
      SystemClock.uptimeMillis() + sendMs()
    )
  }

  // ---- ZIP mode -----
  // Never registers a location provider; posts the saved ZIP point on the send
  // cadence instead.
  private fun scheduleZipTick(reseed: Boolean = false) {
    // Clearing first keeps a single pending ZIP tick.
    main.removeCallbacksAndMessages(TICK)
    if (reseed) sendZipLocation()
    main.postAtTime(
      {
        if (!stopped && prefs.watchMe && prefs.zipMode) {
          sendZipLocation()
          scheduleZipTick(false)
        }
      },
      TICK,
      SystemClock.uptimeMillis() + sendMs()
    )
  }

  private fun sendZipLocation() {
    if (stopped || !prefs.watchMe || !prefs.zipMode) return
    io.execute {
      try {
        // The saved ZIP radius goes where a fix's accuracy would.
        val body = api.postLocationBlocking(
          prefs.zipLat, prefs.zipLon, prefs.zipRadiusM
        )
        if (body != null) {
          Conditions.save(prefs, body)
          main.post { repace("conditions") }
        }
      } catch (e: Exception) {}
    }
  }

  private fun stopLocation() {
    try {
      // The manager is kept only to remove the listener; it is null when nothing is registered.
      locationManager?.removeUpdates(listener)
    } catch (e: Exception) {}
    locationManager = null
  }

  private val listener =
    object : LocationListener {
      // Every provider's updates arrive here on the main looper and go to onFix.
      override fun onLocationChanged(loc: Location) = onFix(loc)
      @Deprecated("Deprecated in Java") override fun onStatusChanged(
        p: String?,
        s: Int,
        e: Bundle?
      ) {}
      override fun onProviderEnabled(p: String) {}
      override fun onProviderDisabled(p: String) {}
    }

  /**
   * Wall-clock time of the last conditions request, forced or not.
   */
  private var lastConditionsAt = 0L
  private var freshAskedAt = 0L    // last askFreshLocation request

  private fun onFix(loc: Location) {
    // Taken before noteMovement so a flip in stationary state can be detected.
    val wasStationary = stationary()
    noteMovement(loc)
    val motionChanged = motion.feed(loc)
    // Re-pace only when the speed tracker or the stationary state changed.
    if (motionChanged || wasStationary != stationary()) repace("fix")
    // Without activity recognition, sample faster while a possible drive is confirmed.
    val before = confirming
    // Confirming applies only without activity recognition, and only before pace reaches DRIVING.
    confirming = motion.maybeDriving && pace != Pace.DRIVING && !Motion.available(this)
    if (confirming != before) repace("confirm")
    // Sent after re-pacing, so the interval reflects the pace just chosen.
    maybeSend(loc)
    if (pace == Pace.DRIVING) maybeAhead(loc)
  }

  // While driving, hand the road ahead to AheadCheck, throttled to the sample window.
  private fun maybeAhead(loc: Location) {
    if (!prefs.driveAlerts) return
    val heading = motion.bearing ?: return   // no point checking without saying which way
    val now = System.currentTimeMillis()
    // Throttled to the sample window less 30 s: driving on a charger samples every 5 min, so
    // checks run at most every 4.5 min.
    if (now - lastAheadAt < sampleMs() - 30_000L) return
    lastAheadAt = now
    // Speed is floored at 30 mph, so slow or stopped traffic still looks some distance ahead.
    val mph = motion.mph.coerceAtLeast(30.0)
    io.execute {
      try {
        AheadCheck.run(this, loc.latitude, loc.longitude, heading, mph)
      } catch (e: Exception) {}
    }
  }

  // Send when the interval has elapsed, or early after moving 500 m (at
  // severe/normal pace, not on battery saver, at least four minutes apart).
  // A forced send still waits for the interval.
  private fun maybeSend(loc: Location, force: Boolean = false) {
    val now = System.currentTimeMillis()
    val interval = sendMs()
    // With nothing sent yet, the distance counts as unbounded, so the first fix is always eligible
    // to send early.
    val moved = lastSent?.distanceTo(loc) ?: Float.MAX_VALUE
    val earlyAllowed = (pace == Pace.SEVERE || pace == Pace.NORMAL) && !power.lowPower
    // Due 30 s early to absorb timer drift: a 15-minute interval is due after 14.5 min.
    val due = now - lastSentAt >= interval - 30_000L
    // Example, NORMAL pace, not on saver: sent 6 min ago and moved 800 m, it sends; moved 300 m or
    // sent 3 min ago, it waits.
    if (!due && (force || !earlyAllowed || !(moved >= 500f) || now - lastSentAt < 240_000L)) return
    // Recorded before the POST, so fixes arriving meanwhile do not send duplicates.
    lastSent = loc
    lastSentAt = now
    io.execute {
      try {
        val accuracy = if (loc.hasAccuracy()) loc.accuracy else null
        val body = api.postLocationBlocking(loc.latitude, loc.longitude, accuracy)
        if (body != null) {
          Conditions.save(prefs, body)
          main.post { repace("conditions") }
        }
      } catch (e: Exception) {
        // Failed POST: release this window so the next fix sends, unless a newer send took it.
        main.post { if (lastSentAt == now) lastSentAt = 0L }
      }
    }
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Blocks the main thread up to 4 s waiting for AppClose.close to report back, then tears down
    // whether it finished or not.
    val done = CountDownLatch(1)
    AppClose.close(this) { done.countDown() }
    try { done.await(4, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
    stopped = true                     // close beats every pending alarm/backoff
    source?.cancel(); source = null
    stopLocation()
    dropForeground()
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    stopped = true
    connected = false                  // never claim we're listening after we die
    recovering = false
    if (instance === this) instance = null
    // A null token removes every pending runnable: reconnects, recovery checks and ticks.
    main.removeCallbacksAndMessages(null)
    // Bumped so the cancelled stream's callbacks return early.
    gen++
    source?.cancel()
    source = null
    stopLocation()
    // Signed out: stop motion tracking too.
    if (prefs.token == null) Motion.stop(this)
    unregisterSystemWatchers()
    // Queued work may still finish, but no new tasks are accepted.
    io.shutdown()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * Action of the notice's delete intent; it puts the swiped-away notice back.
     */
    private const val ACTION_REPOST = "net.cydaria.wx.REPOST"
    private const val NOTIF_ID = 1001
    private const val DISCONNECTED_ID = 1002

    /**
     * Public so other code can request a reconnect; the disconnected notice's button sends it.
     */
    const val ACTION_RECONNECT = "net.cydaria.wx.RECONNECT"
    // Intent extra gating the foreground transition; see onStartCommand().
    private const val EXTRA_FG = "fg"

    private const val HOUR = 60 * 60_000L
    private const val MIN = 60_000L

    // True only while the live connection is open. onOpen sets it;
    // onClosed / onFailure clear it.
    @Volatile var connected = false

    // True while the service is actively rebuilding the stream after a network
    // change or a Reconnect tap.
    @Volatile var recovering = false

    // True while the separate "disconnected" notification is showing.
    @Volatile var disconnectedNotice = false

    // True while the app is on screen; in push mode the live stream runs only then.
    @Volatile var onScreen = false

    // After a severe start, keep severe pace until this time.
    @Volatile var severeHoldUntil = 0L

    // The current pace line for the notification and UI.
    @Volatile var paceText = ""

    // Whether a push-mode service is still needed with the app off screen.
    fun neededInBackground(ctx: Context): Boolean {
      // Mirrors the background reasons in needForeground and drivingNow: a severe hold, fast
      // conditions, a vehicle reading from the last 45 minutes, or car mode.
      val prefs = Prefs(ctx)
      val now = System.currentTimeMillis()
      val recentVehicle = Motion.inVehicle == true &&
        Motion.changedAt > 0 && now - Motion.changedAt < 45 * MIN
      return now < severeHoldUntil || Conditions.fast(prefs) || recentVehicle ||
        Vehicle.carMode(ctx)
    }

    /**
     * The live service, set in onCreate and cleared in onDestroy.
     */
    @Volatile private var instance: WatchService? = null
    fun running() = instance != null

    /** Push delivery is selected and ready. */
    fun pushMode(ctx: Context) =
      Prefs(ctx).deliveryMode == "push" && Push.ready(ctx)

    /** Start or refresh the service. In push mode it starts only when on
     *  screen, reconnecting, already running, or needed in the background;
     *  it is asked to go foreground unless push mode is on screen. */
    fun start(ctx: Context, action: String? = null, reason: String? = null) {
      // Once the app is closed, no start is issued at all.
      if (AppClose.isClosed(ctx)) return
      // A severe start holds severe pace for one hour from now.
      if (reason == "severe") severeHoldUntil = System.currentTimeMillis() + HOUR
      val pushMode = pushMode(ctx)
      // In push mode, a start with the app off screen and no background need is dropped.
      val commandNeeded = !pushMode || onScreen ||
        action == ACTION_RECONNECT || instance != null || neededInBackground(ctx)
      if (!commandNeeded) return
      val i = Intent(ctx, WatchService::class.java)
      if (action != null) i.action = action
      // Foreground is wanted except in push mode with the app on screen.
      val wantFg = !pushMode || !onScreen
      i.putExtra(EXTRA_FG, wantFg)
      try {
        // On API 26 and up, a foreground start uses startForegroundService; start exceptions are
        // swallowed.
        if (wantFg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
        else ctx.startService(i)
      } catch (e: Exception) {}
    }

    // The app came on or went off screen.
    fun screenChanged(ctx: Context, on: Boolean) {
      // Coming on screen starts or refreshes the service; going off lets applyMode decide whether
      // to close the stream or stop.
      onScreen = on
      if (on) start(ctx)
      // Going off screen: let a running service re-evaluate its mode.
      else instance?.let { s -> s.main.post { s.repace("screen") } }
    }

    // Delivery mode changed: have a running service adopt it now, or start one.
    fun modeChanged(ctx: Context) {
      // Posted to main so repace runs on the thread that owns service state.
      instance?.let { s ->
        s.main.post { s.repace("mode") }
      } ?: start(ctx)
    }

    fun stop(ctx: Context) {
      // Ends the service and leads to onDestroy.
      ctx.stopService(Intent(ctx, WatchService::class.java))
    }

    fun reconnect(ctx: Context) = start(ctx, ACTION_RECONNECT)

    // Re-pace a running service after the driving state changes.
    fun drivingChanged() {
      instance?.let { s -> s.main.post { s.repace("motion") } }
    }

    // Re-pace a running service after conditions change.
    fun conditionsChanged() {
      instance?.let { s -> s.main.post { s.repace("conditions") } }
    }

    /** Newest cached fix across the network, GPS and passive providers. */
    fun lastKnown(ctx: Context): Location? {
      // Without permission it returns null; otherwise the newest cached fix by time across
      // network, GPS and passive, or null if none.
      if (!hasLocation(ctx)) return null
      val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      return listOf(
        LocationManager.NETWORK_PROVIDER,
        LocationManager.GPS_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
      ).mapNotNull {
        try { lm.getLastKnownLocation(it) } catch (_: Exception) { null }
      }.maxByOrNull { it.time }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasLocation(ctx: Context): Boolean =
      ContextCompat.checkSelfPermission(
        ctx,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
          ctx,
          Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
  }
}
