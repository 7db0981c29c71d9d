/*
 * Tests the home-screen widgets under Robolectric. ShadowAppWidgetManager creates widget ids and
 * keeps the views drawn for them. WidgetConfigActivity runs through ActivityScenario so its result
 * can be read. WidgetWorker.doWork is called directly rather than through WorkManager. Most tests
 * sign in a fresh stub account, draw or configure a widget and read its TextViews back by view id.
 * The tap tests start MainActivity from the intent Robolectric recorded when the widget's view was
 * clicked.
 */
package net.cydaria.wx

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutorImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.workDataOf
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use shadows the AppWidgetManager for the current application context.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    // WorkManager whose executors run nothing: the tests run the worker themselves.
    @Before fun workManager() {
        // Both executors drop every Runnable, so enqueued work never runs. initialize throws
        // IllegalStateException when WorkManager is already set up in this process, and the catch
        // ignores that.
        try { WorkManager.initialize(ctx, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()) }
        catch (_: IllegalStateException) {}
    }

    /**
     * Returns the same Prefs that TestServer.signIn pointed at the stub and signed in as a new
     * user account.
     */
    private fun signedIn() = Prefs(ctx).also { TestServer.signIn(it) }
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
    /**
     * The widget id goes in EXTRA_APPWIDGET_ID, the extra a configuration activity reads.
     * Launching for a result makes scenario.result available once it finishes.
     */
    private fun configure(id: Int) = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(
        Intent(ctx, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    // Draws the widget, taps it, and starts MainActivity from the intent the tap sent.
    private fun startFromTap(id: Int, kind: String) {
        Widgets.render(ctx, id, kind)
        widgets.getViewFor(id).performClick()
        // nextStartedActivity is the intent Robolectric recorded when the click fired; setup()
        // takes the activity through create, start and resume.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(ctx as Application).nextStartedActivity).setup()
    }
    // The worker as WorkManager would build it, with "force" set; only inputData is read by it.
    private fun runWorker() = runBlocking {
        // Runs each task at once on the calling thread, so doWork finishes inside runBlocking.
        val now = Executor { it.run() }
        val tasks = object : TaskExecutor {
            override fun getMainThreadExecutor() = now
            override fun getSerialTaskExecutor() = SerialExecutorImpl(now)
        }
        // Built by hand with a random id, input data holding force=true, no tags, a run attempt
        // and generation of 0, and a factory that makes nothing. The two trailing lambdas throw if
        // the worker calls them.
        WidgetWorker(ctx, WorkerParameters(UUID.randomUUID(), workDataOf("force" to true), emptyList(),
            WorkerParameters.RuntimeExtras(), 0, 0, now, Dispatchers.Unconfined, tasks,
            object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
            { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() })).doWork()
    }

    @Test fun configuringAWidgetForASavedPlaceStoresAndDrawsItAndReturnsOk() {
        // The configuration list shows this saved ZIP as "🏠  ZIP 02134", the row tapped below.
        signedIn().savedPlaces = listOf("02134")
        val id = widgets.createWidget(WeatherSmallWidget::class.java, R.layout.widget_wx_small)
        assertEquals("Tap to choose a place", text(id, R.id.w_note))
        val scenario = configure(id)
        compose.onNodeWithText("🏠  ZIP 02134").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("02134", Widgets.place(ctx, id))
        // WorkManager's executors run nothing here, so no fetch replaces this note before the
        // check.
        assertEquals("Loading…", text(id, R.id.w_note))
    }

    @Test fun cancellingTheConfigurationLeavesTheWidgetUnset() {
        signedIn().savedPlaces = listOf("02134")
        val id = widgets.createWidget(WeatherSmallWidget::class.java, R.layout.widget_wx_small)
        val scenario = configure(id)
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        // null means nothing was stored for this widget id.
        assertNull(Widgets.place(ctx, id))
    }

    @Test fun theWorkersUpdateDrawsThePlacesTemperatureFromTheServer() {
        val prefs = signedIn()
        val id = widgets.createWidget(WeatherMediumWidget::class.java, R.layout.widget_wx_medium)
        Widgets.setPlace(ctx, id, "02134", "ZIP 02134")
        runWorker()
        // The stub works this figure out from the point's latitude, the current hour and any
        // nearby level, and stores nothing. A second request in the same hour therefore gives the
        // number the worker drew.
        assertEquals("${Api(prefs).widgetWeatherBlocking("02134", null).getInt("temp_f")}°", text(id, R.id.w_temp))
    }

    @Test fun withoutATokenTheWorkerDrawsTheSignInNoteAndFetchesNothing() {
        // A port that listens but never accepts. If the worker had connected, the connection would
        // wait in the backlog and accept() would return it.
        ServerSocket(0).use { server ->
            Prefs(ctx).apply { this.server = "https://localhost:${server.localPort}"; token = null }
            val id = widgets.createWidget(WeatherSmallWidget::class.java, R.layout.widget_wx_small)
            Widgets.setPlace(ctx, id, "02134", "ZIP 02134")
            runWorker()
            assertEquals("Sign in to OSD Weather Watch", text(id, R.id.w_note))
            server.soTimeout = 1
            // With a 1 ms timeout, accept() throws only when no connection is waiting, which shows
            // the worker opened none.
            assertThrows(SocketTimeoutException::class.java) { server.accept() }
        }
    }

    @Test fun aWidgetsTapOpensTheAppOnItsTab() {
        signedIn()
        val id = widgets.createWidget(WeatherMediumWidget::class.java, R.layout.widget_wx_medium)
        // Stores the widget's data directly, so render draws it without a fetch.
        Widgets.putForTest(ctx, id, "02134", "ZIP 02134", JSONObject().put("temp_f", 70).put("place", "ZIP 02134"), null)
        startFromTap(id, "wx_medium")
        // The selected tab's content description ends in ", selected".
        compose.onNodeWithContentDescription("My Weather, selected").assertExists()
    }

    @Test fun aRadarWidgetsTapThatStartsTheAppOpensTheMap() {
        signedIn()
        val id = widgets.createWidget(RadarSmallWidget::class.java, R.layout.widget_radar_small)
        Widgets.putForTest(ctx, id, "02134", "ZIP 02134", JSONObject().put("place", "Allston").put("lat", 42.35).put("lon", -71.13), null)
        startFromTap(id, "radar_small")
        compose.onNodeWithContentDescription("Map, selected").assertExists()
    }
}
