/*
 * Tests the Places tab through TabContent against TestServer. setUp signs in an admin, adds a barn
 * and a shed through Api, both only-me, and marks the barn severe with hail, so each test starts
 * with one site at a level and one all clear. show() runs refresh first, to fill the shared
 * summary state from the server, then composes TabContent around that state. Tests act through the
 * UI, then fetch Api.summary directly to confirm the server changed, waiting on visible text
 * wherever the UI updates asynchronously.
 */
package net.cydaria.wx

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** The Places tab as TabContent draws it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PlacesTabTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    // The host activity isn't in the app's manifest: register it before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: Prefs
    private lateinit var password: String
    /**
     * Both names carry the signed-in username, so they match only this test's sites.
     */
    private lateinit var barn: String
    private lateinit var shed: String
    /**
     * Kept for server lookups and for marking the barn's level.
     */
    private lateinit var barnId: String
    /**
     * A field, so the summary filled by refresh before composition is the same state TabContent
     * reads.
     */
    private val summary = mutableStateOf<JSONObject?>(null)

    @Before fun setUp() {
        TestServer.stub
        prefs = Prefs(ctx)
        val (user, pw) = TestServer.signIn(prefs, role = "admin")
        password = pw
        barn = "Barn $user"; shed = "Shed $user"
        // addSite returns the created site as JSON, and its id is kept.
        barnId = runBlocking { Api(prefs).addSite(barn, "12 oak st", "", onlyMe = true, radio = null) }.getString("id")
        runBlocking { Api(prefs).addSite(shed, "34 elm st", "", onlyMe = true, radio = null) }
        TestServer.stub.setLevel(barnId, "severe", hazard = "Hail")
    }

    private fun show() {
        val error = mutableStateOf<String?>(null)
        val updatedAt = mutableLongStateOf(0L)
        val isAdmin = mutableStateOf(false)
        // Runs to completion before setContent, so the first frame already has the server's sites.
        runBlocking { refresh(prefs, ctx, {}, summary, error, updatedAt, isAdmin) }
        compose.setContent {
            val scope = rememberCoroutineScope()
            // Remembered, so recomposition reuses one TabContent instead of building a new one
            // with fresh state.
            val tabs = remember {
                TabContent(listOf("Places"), prefs, scope, ctx, {}, mutableIntStateOf(0), summary, error, updatedAt, isAdmin, mutableStateOf(null))
            }
            OsdTheme { tabs.Content() }
        }
    }

    /**
     * Matches by substring. With present false it waits for the text to disappear.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Each call fetches a new summary, so a polling wait sees changes as soon as the server holds
     * them.
     */
    private fun serverSummary() = runBlocking { Api(prefs).summary() }

    @Test fun theCardsShowTheSummarysSitesWithTheirLevel() {
        show()
        compose.onNodeWithText(barn).assertExists()
        compose.onNodeWithText(shed).assertExists()
        // The barn's level and hazard from setUp, joined in one label; the shed with no level
        // shows as all clear.
        compose.onNodeWithText("Severe · Hail").assertExists()
        compose.onNodeWithText("All clear").assertExists()
    }

    @Test fun choosingAListShowsOnlyItsSites() {
        // The list exists before show(), so its chip is in the first summary.
        runBlocking { Api(prefs).createList("Barns", listOf(barnId)) }
        show()
        compose.onNodeWithText("Barns").performClick()
        // Filtering is done once the shed's card is gone.
        waitForText(shed, present = false)
        compose.onNodeWithText(barn).assertExists()
    }

    @Test fun aNewListAndAnAddedSiteReachTheServerAndTheNextSummary() {
        show()
        compose.onNodeWithText("+ list").performClick()
        compose.onNodeWithText("List name").performTextInput("Sheds")
        // The dialog's site rows share one column: tick the box level with the shed's name.
        val row = compose.onNodeWithText("$shed (only me)").fetchSemanticsNode().boundsInRoot
        // Only boxes with a sibling naming the shed are kept, and the one nearest the label's
        // vertical centre is picked.
        val box = compose.onAllNodes(isToggleable() and hasAnySibling(hasText(shed, substring = true)))
            .fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - row.center.y) }
        // The chosen node is raw semantics data, so it is found again by its id to get a node that
        // can be clicked.
        compose.onNode(SemanticsMatcher("the shed's box") { it.id == box.id }).performClick()
        compose.onNodeWithText("Create").performClick()
        // The typed name shows at once; wait for the server to hold the list.
        compose.waitUntil(10_000) { serverSummary().optJSONArray("lists").objects().any { it.optString("name") == "Sheds" } }
        val list = serverSummary().optJSONArray("lists").objects().single { it.optString("name") == "Sheds" }
        // Only the shed was ticked, so the list holds a single site.
        assertEquals(1, list.getJSONArray("site_ids").length())
        compose.onNodeWithText("Close").performClick()

        // "Silo" plus the username from "Barn <user>", so the new name is unique to this user.
        val added = "Silo " + barn.substringAfter(' ')
        compose.onNodeWithText("Name").performScrollTo().performTextInput(added)
        compose.onNodeWithText("Street address").performScrollTo().performTextInput("56 pine st")
        compose.onNodeWithText("Add site").performScrollTo().performClick()
        // The server returns the matched address in its own capitalisation.
        waitForText("Added. Matched: 56 Pine St")
        waitForText(added)
        assertTrue(serverSummary().optJSONArray("sites").objects().any { it.optString("name") == added })
    }

    @Test fun anEditedFieldReachesTheServerAndTheNextSummary() {
        show()
        compose.onNodeWithContentDescription("More actions for $barn").performScrollTo().performClick()
        compose.onNodeWithText("Edit site").performClick()
        compose.onNodeWithText("Phone").performTextReplacement("555-0100")
        compose.onNodeWithText("Save").performClick()
        // Waiting for the Save button to go shows the edit dialog has closed.
        waitForText("Save", present = false)
        waitForText("555-0100")
        val site = serverSummary().optJSONArray("sites").objects().single { it.optString("id") == barnId }
        assertEquals("555-0100", site.optString("phone"))
    }

    @Test fun aWrongAdminPasswordKeepsTheSiteAndTheRightOneDeletesIt() {
        show()
        // Swiping the card to the left asks for the delete.
        compose.onNodeWithText(barn).performScrollTo().performTouchInput { swipeLeft(startX = right, endX = left - 300f) }
        compose.onNodeWithText("Admin password").performTextInput("not-$password")
        // The click action tells the Delete button apart from other text containing "Delete".
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitForText("Wrong admin password.")
        // After a wrong password the server still lists the barn.
        assertTrue(serverSummary().optJSONArray("sites").objects().any { it.optString("id") == barnId })

        // Replaces the wrong password rather than appending to it.
        compose.onNodeWithText("Admin password").performTextReplacement(password)
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitForText(barn, present = false)
        assertTrue(serverSummary().optJSONArray("sites").objects().none { it.optString("id") == barnId })
    }
}
