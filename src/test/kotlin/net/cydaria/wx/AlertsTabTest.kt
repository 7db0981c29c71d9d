/*
 * Robolectric tests of the Alerts tab against the stub server. setUp signs in a fresh user and
 * adds a private site before each test. Each test raises alerts on that site, sets Compose content
 * on a bare activity, and then checks both the screen and the stub's records. The cases are: a
 * raised alert shows, a removed alert is gone from the next alertHistory read, a session unknown
 * to the server signs the user out and clears the summary, and the "nothing developed" answer
 * posts an event carrying the site.
 */
package net.cydaria.wx

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertsTabTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = onBareActivity(compose)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: Prefs
    private lateinit var site: String

    @Before fun setUp() {
        TestServer.stub
        prefs = Prefs(ctx)
        val (user, _) = TestServer.signIn(prefs)
        site = runBlocking { Api(prefs).addSite("Barn $user", "12 oak st", "", onlyMe = true, radio = null) }.getString("id")
    }

    /**
     * The match is a substring, so "Thanks. Counted as a miss" also matches a longer line. With
     * present = false it waits for the text to disappear. It fails after 10 seconds.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test fun aRaisedAlertAppearsInTheTab() {
        TestServer.stub.raiseAlert(site, "severe", JSONObject().put("threat", "Golf ball hail"))
        compose.setContent { AlertsTab(prefs, null) {} }
        waitForText("Golf ball hail")
    }

    @Test fun removingAnAlertReachesTheServerAndLeavesItOutOfTheNextRead() {
        val a = TestServer.stub.raiseAlert(site, "threat", JSONObject().put("threat", "Quarter hail"))
        compose.setContent { AlertsTab(prefs, null) {} }
        waitForText("Quarter hail")
        // The steps run in order: tick the first row's toggle, press the bulk button whose count
        // then reads 1, and confirm in the follow-up Remove.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("Remove (1)").performClick()
        compose.onNodeWithText("Remove").performClick()
        waitForText("Quarter hail", present = false)
        // This reads the server directly, not the screen, so it shows the removal was sent and not
        // just hidden.
        val next = runBlocking { Api(prefs).alertHistory() }
        assertTrue(next.optJSONArray("alerts").objects().none { it.optString("id") == a.getString("id") })
    }

    @Test fun aSessionTheServerNoLongerKnowsSignsOutFromTheTab() {
        // Dropping the token from the stub's sessions makes the server reject it while Prefs still
        // holds it.
        TestServer.stub.sessions.remove(prefs.token)
        var signedOut = false
        val summary = mutableStateOf<JSONObject?>(JSONObject())
        compose.setContent {
            val scope = rememberCoroutineScope()
            remember {
                // remember builds the TabContent once, so recompositions do not restart its load.
                // The sign-out callback sets the flag this test waits on.
                TabContent(listOf("Alerts"), prefs, scope, ctx, { signedOut = true }, mutableIntStateOf(0), summary,
                    mutableStateOf(null), mutableLongStateOf(1), mutableStateOf(true), mutableStateOf(null))
            }.Content()
        }
        compose.waitUntil(10_000) { signedOut }
        assertNull(prefs.token)
        // A sign-out clears the shared summary state as well as the token.
        assertNull(summary.value)
    }

    @Test fun nothingDevelopedReachesTheServer() {
        val a = TestServer.stub.raiseAlert(site, "watch", JSONObject().put("kind", "development"))
        compose.setContent { AlertDetailDialog(a, null) {} }
        compose.onNodeWithText("I'm watching this and nothing developed").performClick()
        waitForText("Thanks. Counted as a miss")
        // The last event from this user, so events from other tests on the shared stub are
        // ignored.
        val sent = TestServer.stub.events.last { it.optString("username") == prefs.username }
        assertEquals("Nothing developed", sent.optString("type"))
        assertEquals(site, sent.optString("location_id"))
    }
}
