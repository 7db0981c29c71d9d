/*
 * Tests the work that runs with no screen against the stub server under Robolectric: the watch
 * stream, push messages, the boot receiver, location, motion, the catch-up worker, settings sync
 * and the updater. setUp initializes WorkManager once, signs in a fresh user and gives the app a
 * task. tearDown stops WatchService. Services answer on other threads and post back to the main
 * looper, so tests run that looper with idle and poll with waitFor. They read posted notifications
 * by title through titles().
 */
package net.cydaria.wx

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.content.Context
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask

/** The jobs that run without the screen, against the stub server (TestServer). */
@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: Prefs
    private lateinit var user: String

    @Before fun setUp() {
        TestServer.stub
        // What androidx.startup's provider does when the app starts.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        prefs = Prefs(ctx)
        // Only the username is kept. The location test matches the stub's phone record by it.
        user = TestServer.signIn(prefs).first
        // The app has a task, as after a normal launch, so AppClose does not take it for closed.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(ShadowAppTask.newInstance()))
    }

    @After fun tearDown() {
        WatchService.stop(ctx)
    }

    /**
     * Runs everything queued on Robolectric's main looper. Posted work does not run until this is
     * called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [ok] holds, for up to ten seconds of real time. */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // The condition is checked before each sleep, so one that already holds returns with no
        // wait.
        repeat(200) {
            idle()
            if (ok()) return
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * A notification with no title appears here as "null".
     */
    private fun titles(): List<String> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    private fun site(name: String): String = runBlocking {
        // Returns the id from the nested site object of the addSite reply.
        Api(prefs).addSite(name, "12 oak st", "", onlyMe = true, radio = null).getJSONObject("site").getString("id")
    }

    /**
     * Returns the first acknowledgement channel recorded on the alert, or null when there is none.
     * With a single ack, key order does not matter.
     */
    private fun ackOf(a: JSONObject): String? =
        a.optJSONObject("acks")?.let { acks -> acks.keys().asSequence().map { acks.getString(it) }.firstOrNull() }

    @Test fun anAlertOnTheStreamIsPostedAndAcknowledged() {
        val barn = site("Barn")
        // Creates the service and delivers one start command (flags 0, startId 1), as a normal
        // start would.
        val svc = Robolectric.buildService(WatchService::class.java).create().startCommand(0, 1)
        waitFor("the stream") { WatchService.connected }
        val a = TestServer.stub.raiseAlert(barn, "severe")
        waitFor("the notification") { "Severe: Barn" in titles() }
        // "stream" records that the acknowledgement came through the watch stream, not push.
        waitFor("the acknowledgement") { ackOf(a) == "stream" }
        svc.destroy()
    }

    @Test fun aPushedAlertIsPostedAndAcknowledgedButDroppedWhenSignedOut() {
        val barn = site("Barn")
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        // The message is built the way the push service would receive it: data type "alert" with
        // the alert's JSON. onMessageReceived is then called directly.
        fun push(a: JSONObject) = svc.onMessageReceived(
            RemoteMessage.Builder("wx@fcm.googleapis.com").addData("type", "alert").addData("alert", a.toString()).build())

        val a = TestServer.stub.raiseAlert(barn, "severe")
        push(a)
        waitFor("the notification") { "Severe: Barn" in titles() }
        waitFor("the acknowledgement") { ackOf(a) == "push" }

        prefs.signOut()
        val b = TestServer.stub.raiseAlert(barn, "extreme")
        push(b)
        // An absence cannot be polled for, so the test gives the push 300 ms plus a looper pass,
        // then checks that nothing was posted or acknowledged.
        Thread.sleep(300); idle()
        assertFalse("Extreme: Barn" in titles())
        assertNull(ackOf(b))
    }

    @Test fun bootRestartsTheWatchOnlyForASignedInOpenDevice() {
        // Clears the record of started services, so the result reflects only this BOOT_COMPLETED.
        // It returns the service started, or null.
        fun boot(): Intent? {
            shadowOf(ctx).clearStartedServices()
            ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            idle()
            return shadowOf(ctx).nextStartedService
        }
        // There are three cases: signed in and open starts WatchService, a closed app starts
        // nothing, and a missing token starts nothing.
        assertEquals(WatchService::class.java.name, boot()?.component?.className)
        prefs.appClosed = true
        assertNull(boot())
        prefs.appClosed = false
        prefs.token = null
        assertNull(boot())
    }

    @Test fun aLocationFixReachesTheServerAndTheConditionsReplyIsStored() {
        // Grants the permission and sets a fresh network fix with 20 m accuracy, so the service
        // has a location without a real provider.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(ctx.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 41.8781; longitude = -87.6298; accuracy = 20f; time = System.currentTimeMillis()
        })
        val svc = Robolectric.buildService(WatchService::class.java).create().startCommand(0, 1)
        // checked_at in the stored conditions marks the server's reply as saved. The stub's phone
        // record then shows the latitude sent, within 1e-6.
        waitFor("the stored conditions") { Conditions.read(prefs).has("checked_at") }
        val phone = TestServer.stub.phones.values.first { it.optString("username") == user }
        assertEquals(41.8781, phone.getDouble("lat"), 1e-6)
        assertEquals("clear", Conditions.read(prefs).getString("level"))
        svc.destroy()
    }

    @Test fun anInVehicleEnterSetsDriving() {
        val ev = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER,
            SystemClock.elapsedRealtimeNanos())
        val i = Intent(ctx, MotionReceiver::class.java)
        // The result goes into the extra that Play services uses for transition results, so
        // MotionReceiver reads it as a real delivery.
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(ev)), i,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        ctx.sendBroadcast(i)
        idle()
        assertEquals(true, Motion.inVehicle)
        // A drive with no watch running starts it.
        assertEquals(WatchService::class.java.name, shadowOf(ctx).nextStartedService?.component?.className)
        // Motion is read statically, so its state would carry into other tests. This puts it back
        // to not driving.
        Motion.leftVehicle()
    }

    @Test fun theCatchUpWorkerPostsWhatWasMissedAndOnlyRecordsTheOld() {
        val barn = site("Barn")
        // The old alert carries a sent_at from Api.isoUtc(3 * 3_600_000L). The assertions below
        // show it is recorded but not notified.
        val old = TestServer.stub.raiseAlert(barn, "watch", JSONObject().put("sent_at", Api.isoUtc(3 * 3_600_000L)).put("site_name", "Old barn"))
        val missed = TestServer.stub.raiseAlert(barn, "severe")
        // WorkerParameters is built by hand so doWork can be called directly without WorkManager
        // scheduling it. The factory returns null and both updaters throw, so the worker must not
        // use them.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), Dispatchers.Default, WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()),
            object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })
        val result = runBlocking { AlertWorker(ctx, params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue("Severe: Barn" in titles())
        assertFalse("Watching: Old barn" in titles())
        // Both are recorded, and the cursor ends on the newest.
        assertTrue(prefs.seenAlertIds.containsAll(listOf(old.getString("id"), missed.getString("id"))))
        assertEquals(missed.getString("_updated"), prefs.lastAlertSeen)
    }

    @Test fun aSettingChangedOnTheServerReachesPrefs() {
        assertFalse(prefs.glass)
        // Changes the setting only on the stub's account, so prefs.glass can become true only
        // through SettingsSync.refresh.
        TestServer.stub.accounts.getValue(user).settings.put("glass", true)
        SettingsSync.refresh(ctx, prefs)
        waitFor("the new setting") { prefs.glass }
    }

    @Test fun anUpdateReplyLeadsTheInstallerToDone() {
        // The stub release omits apk and sha, and the test reads both from the reply, so the stub
        // must fill them in.
        TestServer.stub.release = JSONObject().put("build", 89).put("version", "1.0.89").put("notes", "Fixes")
        val newer = mutableStateOf<JSONObject?>(null)
        // Updater checks at most once in six hours per process, and another test's main screen may
        // have checked already.
        Updater::class.java.getDeclaredField("checkedAt").apply { isAccessible = true }.setLong(Updater, 0L)
        // newer receives the release object from the reply. The second state argument is not read
        // here.
        runBlocking { mainScreenCheck(prefs, ctx, newer, mutableStateOf(null)) }
        val n = newer.value!!
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // Runs the download, the checksum check and the session commit on Dispatchers.IO, blocking
        // until the commit returns.
        runBlocking { Updater.install(ctx, n.getString("apk"), n.getString("sha")) }
        idle()
        // The committed session answers on Updater's intent to UpdateReceiver; Robolectric's installer
        // sends it without the status extra, which the platform's installer adds.
        val answer = shadowOf(ctx).broadcastIntents.last { it.component?.className == UpdateReceiver::class.java.name }
        // A copy of the sent intent with STATUS_SUCCESS added. Delivering it lets UpdateReceiver
        // set Done.
        ctx.sendBroadcast(Intent(answer).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        assertEquals(UpdateState.Done, Updater.state.value)
    }
}
