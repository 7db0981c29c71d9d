/*
 * Drives the More tab through TabContent in a Robolectric Compose test: each test signs a user
 * into TestServer, opens one More section, acts through the UI, then checks local Prefs and the
 * account record TestServer keeps. The rule chain adds ComponentActivity to Robolectric's package
 * manager before the compose rule starts it. setUp resets shared theme state before any content is
 * set. Server round trips are asynchronous, so the helpers wait up to ten seconds, and server-side
 * assertions follow a wait for a visible result or a polled condition.
 */
package net.cydaria.wx

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** The More tab as TabContent draws it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MoreHubTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Not annotated as a rule itself: it runs inside the chain below, so the activity is
     * registered before the rule launches it.
     */
    private val compose = createComposeRule()
    // The compose rule's host activity is not in the app's manifest.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }).around(compose)
    private lateinit var prefs: Prefs
    /**
     * Flipped by the sign-out callback handed to TabContent; the account-deletion test waits on
     * it.
     */
    private var signedOut = false
    /**
     * Written on every composition inside OsdTheme, so after a theme switch it holds the new
     * palette's background; null until the first composition.
     */
    private var bg: Color? = null

    /**
     * ThemeChoice.mode is shared state that the theme test changes to light, so it goes back to
     * dark before every test.
     */
    @Before fun setUp() {
        TestServer.stub
        prefs = Prefs(ctx)
        ThemeChoice.mode.value = "dark"
    }

    /**
     * TabContent gets only the More tab, and each piece of state is built under remember so
     * recomposition keeps it. section picks the More section to open, and null leaves the hub
     * showing. admin seeds the flag that decides whether the approvals entry appears.
     */
    private fun more(section: String?, admin: Boolean = false) = compose.setContent {
        OsdTheme {
            bg = LocalPalette.current.bg
            TabContent(listOf("More"), prefs, rememberCoroutineScope(), LocalContext.current, { signedOut = true },
                remember { mutableIntStateOf(0) }, remember { mutableStateOf<JSONObject?>(null) },
                remember { mutableStateOf<String?>(null) }, remember { mutableLongStateOf(0L) },
                remember { mutableStateOf(admin) }, remember { mutableStateOf(section) }).Content()
        }
    }

    /**
     * waitUntil fails the test if check is still false after 10 seconds.
     */
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { check() }
    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Requires a click action as well as the text, so a heading or status line with the same words
     * is not matched. Callers pass false for the confirm buttons that appear after a first click
     * and for the hub entry.
     */
    private fun button(text: String, scroll: Boolean = true): SemanticsNodeInteraction =
        compose.onNode(hasClickAction() and hasText(text)).let { if (scroll) it.performScrollTo() else it }
    /**
     * Matches an editable node whose semantics text contains the label, so a text field is found
     * by the label drawn on it.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()
    // The switch or box on the same row as the label (rows are not semantics nodes of their own).
    private fun toggle(label: String): SemanticsNodeInteraction {
        // The label is scrolled on screen first, so its centre and the boxes' centres are measured
        // in the same root coordinates. For example, with the label at y=400 and boxes at 380 and
        // 520, the box at 380 wins.
        val y = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val boxes = compose.onAllNodes(isToggleable())
        val nodes = boxes.fetchSemanticsNodes()
        // minBy throws if the screen has no toggleable node at all.
        return boxes[nodes.indices.minBy { abs(nodes[it].boundsInRoot.center.y - y) }]
    }
    /**
     * getValue throws if TestServer holds no account under that name.
     */
    private fun account(user: String) = TestServer.stub.accounts.getValue(user)
    // The section reads the server's quiet hours once and then overwrites the controls: act after its status line.
    private fun quiet() { more("quiet"); shown("Quiet hours are off.") }

    @Test fun notifyAndSpeakLevelsAreStoredAndSynced() {
        val (user, _) = TestServer.signIn(prefs)
        more("alerts")
        // The first row is Watching: its Notify box (on by default) and its Speak box (off).
        val boxes = compose.onAllNodes(isToggleable())
        boxes[0].performClick()
        boxes[1].performClick()
        // Prefs already reflect both clicks with no wait. Clearing Watching's Notify leaves
        // threat, severe and extreme, and setting its Speak adds watch, for four speak levels.
        assertEquals(setOf("threat", "severe", "extreme"), prefs.notifyLevels)
        assertEquals(setOf("watch", "threat", "severe", "extreme"), prefs.speakLevels)
        until {
            val s = account(user).settings
            // The notify array is compared as text, so the server must hold it in exactly this
            // order; speak_levels is checked only by its length.
            s.optJSONArray("notify_levels")?.toString() == "[\"extreme\",\"severe\",\"threat\"]" &&
                s.optJSONArray("speak_levels")?.length() == 4
        }
    }

    @Test fun weatherAlertsSwitchedOffReachTheServer() {
        val (user, _) = TestServer.signIn(prefs)
        more("alerts")
        shown("Weather alerts for my places and phones")
        toggle("Weather alerts for my places and phones").performClick()
        // Weather alerts ask first; nothing is sent before "Turn off".
        assertEquals(null, account(user).types["weather"])
        button("Turn off").performClick()
        // The default of true means a missing flag does not count as off.
        until { account(user).types["weather"]?.optBoolean("on", true) == false }
        // Reads the types again through Api.alertTypes, so the change is also seen on the path the
        // app fetches.
        assertFalse(objects(runBlocking { Api(prefs).alertTypes() }.optJSONArray("types"))
            .single { it.optString("id") == "weather" }.optBoolean("on"))
    }

    @Test fun savedQuietHoursComeBackFromTheServer() {
        val (user, _) = TestServer.signIn(prefs)
        quiet()
        toggle("Use quiet hours").performClick()
        button("Save quiet hours").performClick()
        // The local copy is polled first; the server's account is asserted once the save has come
        // back.
        until { Quiet.read(prefs).optBoolean("enabled") }
        assertTrue(account(user).quiet.optBoolean("enabled"))
        // The start time was never edited, so this checks that the value the section sent comes
        // back unchanged from Api.quiet.
        assertEquals("22:00", runBlocking { Api(prefs).quiet() }.optString("start"))
    }

    @Test fun aSnoozeSilencesTheLevelsItCovers() {
        TestServer.signIn(prefs)
        quiet()
        assertFalse(Quiet.silences(prefs, "severe"))
        button("1 hour").performClick()
        // Done once the stored snooze end lies in the future; only then is silencing checked.
        until { Quiet.snoozedUntil(Quiet.read(prefs)) > System.currentTimeMillis() }
        assertTrue(Quiet.silences(prefs, "severe"))
        // Extreme alerts break through by default.
        assertFalse(Quiet.silences(prefs, "extreme"))
    }

    @Test fun theThemeRecoloursAndReachesTheServer() {
        val (user, _) = TestServer.signIn(prefs)
        more("account")
        // setUp forced dark, so the captured background starts as the dark palette's.
        assertEquals(DarkPalette.bg, bg)
        // The button is labelled with the current theme; clicking it offers the choices, and Light
        // is picked from them.
        button("Dark").performClick()
        compose.onNodeWithText("Light").performClick()
        until { account(user).profile.optString("theme") == "light" }
        assertEquals("light", ThemeChoice.mode.value)
        assertEquals("light", prefs.theme)
        // Read on idle, so the recomposition that swaps the palette has run before bg is compared.
        compose.runOnIdle { assertEquals(LightPalette.bg, bg) }
    }

    @Test fun changingThePasswordNeedsTheRightCurrentOne() {
        val (user, pw) = TestServer.signIn(prefs)
        more("account")
        field("Current password").performTextInput("not-it")
        field("New password").performTextInput("brand-new-pw")
        field("New password again").performTextInput("brand-new-pw")
        button("Change password").performClick()
        shown("Your current password is wrong.")
        // Replacement drops the wrong text rather than appending to it; the two new-password
        // fields keep what was typed.
        field("Current password").performTextReplacement(pw)
        button("Change password").performClick()
        shown("Password changed.")
        assertEquals("brand-new-pw", account(user).password)
    }

    @Test fun removingThisPhoneReachesTheServer() {
        val (user, _) = TestServer.signIn(prefs)
        // Registers this phone with the server through the blocking location call, so there is one
        // phone to remove.
        Api(prefs).postLocationBlocking(30.0, -95.0, null)
        // A lambda, so each call re-reads TestServer's phones after the UI acts.
        val mine = { TestServer.stub.phones.values.filter { it.optString("username") == user } }
        assertEquals(1, mine().size)
        more("account")
        button("Remove this phone").performClick()
        shown("Removed.")
        assertTrue(mine().isEmpty())
    }

    @Test fun deletingTheAccountReachesTheServerAndSignsOut() {
        val (user, pw) = TestServer.signIn(prefs)
        more("account")
        field("Your password").performTextInput(pw)
        field("Type DELETE to confirm").performTextInput("DELETE")
        button("Delete my account").performClick()
        // The confirming Delete shows only after the first click and is clicked as found, without
        // scrolling.
        button("Delete", scroll = false).performClick()
        until { signedOut }
        assertFalse(user in TestServer.stub.accounts)
        // Signing out leaves no session token in Prefs.
        assertNull(prefs.token)
    }

    @Test fun theAboutSectionShowsTheServersRowsInPlaceOfTheFallback() {
        TestServer.signIn(prefs)
        more("about")
        // The title row arrives with the server's data; until then the fallback rows show.
        until { compose.onAllNodesWithText("Cydaria Weather", substring = true).fetchSemanticsNodes().isNotEmpty() }
        for (title in listOf("Website", "Help", "Support", "Privacy")) compose.onNodeWithText(title).assertExists()
        // The fallback's website row must be gone once the server's rows are drawn.
        compose.onNodeWithText("Stormbell website").assertDoesNotExist()
    }

    @Test fun syncNowRunsAnAteraImportAndShowsItsResult() {
        TestServer.signIn(prefs, role = "admin")
        // Marks the import as configured and enabled and drops last_sync, so the section opens on
        // "Not synced yet".
        TestServer.stub.atera.put("api_key_set", true).put("enabled", true).remove("last_sync")
        more("atera", admin = true)
        shown("Not synced yet")
        button("Sync now").performClick()
        // The sync counts as finished once two nodes contain "Checked".
        until { compose.onAllNodesWithText("Checked", substring = true).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Not synced yet").assertDoesNotExist()
    }

    @Test fun anAdminApprovesOneSignupAndRejectsAnother() {
        TestServer.signIn(prefs, role = "admin")
        val names = listOf("Ann Approved", "Rob Rejected")
        // Both sign-ups go through the public sign-up call with the same email, so only the full
        // name tells them apart.
        for (n in names) runBlocking { Api(prefs).signup(TestServer.url, JSONObject().put("full_name", n).put("email", "x@example.com")) }
        // last picks the newest sign-up with that name if the list holds more than one.
        val status = { n: String -> TestServer.stub.signups.last { it.optString("full_name") == n }.optString("status") }
        more(null, admin = true)
        button("Sign-up approvals", scroll = false).performClick()
        shown("Ann Approved")
        // Newest first: Rob's card, then Ann's.
        compose.onAllNodesWithText("Approve…")[1].performScrollTo().performClick()
        button("Create account", scroll = false).performClick()
        until { status("Ann Approved") == "approved" }
        // The created username shown here is the one the final assert looks up among accounts.
        shown("Created @ann.approved")
        // With Ann's card approved, the first Reject button left is taken to be Rob's.
        compose.onAllNodes(hasClickAction() and hasText("Reject"))[0].performScrollTo().performClick()
        until { status("Rob Rejected") == "rejected" }
        assertTrue("ann.approved" in TestServer.stub.accounts)
    }

    @Test fun aPlainUserSeesNoApprovals() {
        TestServer.signIn(prefs)
        more(null)
        // The hub is drawn, which shows the missing approvals entry is hidden rather than not
        // loaded yet.
        compose.onNodeWithText("Settings").assertExists()
        compose.onNodeWithText("Sign-up approvals").assertDoesNotExist()
    }
}
