package net.cydaria.wx

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportTabTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The chain adds the bare activity to the package manager before the compose rule starts it.
     */
    @get:Rule val rules: RuleChain = onBareActivity(compose)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: Prefs
    /**
     * Shared by both pages: the send path refreshes it, and the reported list reads from it.
     */
    private val summary = mutableStateOf<JSONObject?>(null)

    @Before fun setUp() {
        TestServer.stub
        prefs = Prefs(ctx)
        TestServer.signIn(prefs)
        // Composed in setUp, so the form is on screen at its first step when each test begins.
        compose.setContent {
            val scope = rememberCoroutineScope()
            ReportHub(
                reportPage(prefs, scope, ctx, {}, summary, mutableStateOf(null), mutableLongStateOf(0), mutableStateOf(false)),
                reportedPage(prefs, summary),
            )
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Only events stored under this test's username count.
     */
    private fun mine() = TestServer.stub.events.filter { it.optString("username") == prefs.username }

    private fun here() {
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.8; longitude = -88.1; accuracy = 12f
            // Both clocks are stamped with the present moment, so any age check on the fix sees it
            // as fresh.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test fun aReportWithAPhotoReachesTheServerAndShowsInTheReportedList() {
        here()
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)
        // The photo the picker result points at is this cache file, so the bytes the server
        // receives can be compared with it.
        val file = File(ctx.cacheDir, "hail.jpg").apply { writeBytes(jpeg) }

        compose.onNodeWithText("Hail").performClick()
        compose.onNodeWithText("Where I am").performClick()
        compose.onNodeWithText("Hail size (inches)").performScrollTo().performTextInput("1.75")
        compose.onNodeWithText("Add a photo").performScrollTo().performClick()
        // The click launches a picker for a result; the intent it started is captured here.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // The file URI is delivered as the picker's result, as if a photo had been chosen.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.onNodeWithText("Change photo").assertExists()
        compose.onNodeWithText("Send report").performScrollTo().performClick()
        waitForText("Report sent. Thank you.")
        // After sending, the form is back at its first question.
        compose.onNodeWithText("What did you see?").assertExists()

        val sent = mine().single()
        assertEquals("Hail", sent.optString("type"))
        assertEquals(1.75, sent.optDouble("hail_in"), 0.0)
        assertEquals(41.8, sent.optDouble("lat"), 1e-9)
        // TestServer keeps photos under the event's id, with the bytes as the pair's second value.
        assertArrayEquals(jpeg, TestServer.stub.photos.getValue(sent.getString("id")).second)

        // The list is opened only once the refreshed summary holds the one report.
        compose.waitUntil(10_000) { summary.value?.optJSONArray("reports")?.length() == 1 }
        compose.onNodeWithText("Reported weather").performClick()
        waitForText("hail 1.75 in")
    }

    @Test fun aReportSentOnToMpingCarriesTheChosenType() {
        here()
        compose.onNodeWithText("Hail").performClick()
        compose.onNodeWithText("Where I am").performClick()
        waitForText("Also send to mPING")
        // The mPING switch is the only toggleable node, so a plain isToggleable match finds it.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Rain").performScrollTo().performClick()
        compose.onNodeWithText("Hail: Quarter (1.00 in.)").performClick()
        compose.onNodeWithText("Send report").performScrollTo().performClick()
        waitForText("Also sent to mPING.")
        // The chosen entry is sent as a numeric description id rather than as its text.
        assertEquals(5, mine().single().optInt("mping_description_id"))
    }

    @Test fun aReportWithoutTypeOrPlaceIsNotSent() {
        // Jumps straight to the last step with no type or place chosen, where sending is disabled.
        compose.onNodeWithText("3 Details").performClick()
        compose.onNodeWithText("Send report").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("1 What").performScrollTo().performClick()
        compose.onNodeWithText("Hail").performClick()
        compose.onNodeWithText("Where I am").performClick()
        compose.onNodeWithText("Send report").performScrollTo().performClick()
        // here() was not called, so no location permission or fix exists, and choosing the current
        // location fails.
        waitForText("Couldn't get your location. Turn on location, or pick a site.")
        // Nothing reaches the server when the location cannot be found.
        assertTrue(mine().isEmpty())
    }
}
