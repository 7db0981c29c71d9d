/*
 * Drives MainActivity under Robolectric against the in-process stub server, typing and tapping on
 * Compose nodes found by their visible text, then checking what the stub recorded or what Prefs
 * holds. Each test points Prefs at the stub and launches through launch(), which keeps the
 * scenario so close() can shut it and reset the app objects that other test classes share.
 * Accounts come fresh from TestServer.account, so no two tests share a username. Two tests and the
 * glass check sign in through Api.login before launch, to start past the login screen. waitFor
 * polls the semantics tree, since most expected text appears only after a round trip to the stub.
 */
package net.cydaria.wx

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity against the stub server: sign-in, its MFA and temporary-password turns, the
 *  forgot-password and signup requests, signing out, and a session the server rejects. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class StartTest {
    /**
     * An empty rule starts no activity of its own: it finds the Compose content of whatever
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Stays null in a test that never calls launch, so close() skips it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(): ActivityScenario<MainActivity> {
        // The stub's address is written before the activity starts, so the first screen is already
        // talking to this JVM's stub.
        Prefs(ctx).server = TestServer.url
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }
    // The tests of other classes share this JVM's app objects and stub: leave the tour flag and
    // the stub's sites as found.
    @After fun close() {
        scenario?.close()
        Tour.show.value = false
        ThemeChoice.glass.value = false
        // Only the good-password test adds this site; removing a key that is absent does nothing.
        TestServer.stub.sites.remove("t-farm")
    }

    private fun text(s: String) = compose.onNodeWithText(s)
    /**
     * waitUntil throws after 10,000 ms. Matching a substring lets a short phrase such as
     * "verification code" find a longer sentence.
     */
    private fun waitFor(s: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun signIn(user: String, pw: String) {
        text("Username").performTextInput(user)
        text("Password").performTextInput(pw)
        text("Sign in").performClick()
    }

    @Test fun withNoTokenTheLoginScreenShows() {
        launch()
        text("Sign in").assertExists()
        text("Request an account").assertExists()
    }

    @Test fun aGoodPasswordShowsTheMainScreenWithTheSummarysPlaces() {
        // The site has no "private" flag, so the stub's summary shows it to every account,
        // including the one made next.
        TestServer.stub.sites["t-farm"] = JSONObject().put("id", "t-farm").put("name", "Maple Farm")
            .put("lat", 35.0).put("lon", -97.0).put("active", true)
        val (u, p) = TestServer.account()
        launch()
        signIn(u, p)
        waitFor("Maple Farm")
        assertEquals(u, Prefs(ctx).username)
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        val (u, _) = TestServer.account()
        launch()
        signIn(u, "not-the-password")
        // The stub's login fails with 401 and this exact text, and serve() puts it under both
        // "error" and "message".
        waitFor("Wrong username or password.")
    }

    @Test fun anMfaAccountAsksForTheCodeAndAGoodCodeSignsIn() {
        // The stub answers mfa_required only when the login body lists "mfa" in caps, and answers
        // 400 otherwise. Reaching the code prompt therefore shows the app sends it; /api/login/mfa
        // then compares the typed code with 424242.
        val (u, p) = TestServer.account(mfaCode = "424242")
        launch()
        signIn(u, p)
        waitFor("verification code")
        text("Code").performTextInput("424242")
        text("Verify").performClick()
        waitFor("Refresh")
        assertTrue(Prefs(ctx).token != null)
    }

    @Test fun aTemporaryPasswordAsksForANewOne() {
        // The stub's session reply carries must_change true. /api/password accepts the new
        // password only if it has at least 8 characters; "brand-new-pass" has 14.
        val (u, p) = TestServer.account(mustChange = true)
        launch()
        signIn(u, p)
        waitFor("Choose your own")
        text("New password").performTextInput("brand-new-pass")
        text("New password again").performTextInput("brand-new-pass")
        text("Save password").performClick()
        waitFor("Refresh")
        // getValue throws if the account is gone. /api/password changes this same Account object
        // in place.
        val me = TestServer.stub.accounts.getValue(u)
        assertEquals("brand-new-pass", me.password)
    }

    @Test fun theForgotPasswordRequestReachesTheServer() {
        val (u, _) = TestServer.account()
        launch()
        text("Username").performTextInput(u)
        // The stub's forgot route matches the typed value against usernames as well as emails, so
        // a username alone finds the account and is logged in resets.
        text("Forgot password?").performClick()
        waitFor("we emailed it a link")
        assertTrue(TestServer.stub.resets.any { it.optString("username") == u })
    }

    @Test fun aSignupRequestReachesTheServerAndShowsItsReply() {
        launch()
        text("Request an account").performClick()
        text("Your name *").performTextInput("Robin Vale")
        text("Your e-mail *").performTextInput("robin@example.org")
        // A form under the limit gets the same thanks note but is not added to signups. Only the
        // assertTrue below would fail, while waitFor would still pass.
        Thread.sleep(3_100)   // the server drops forms sent within three seconds as bots
        text("Send request").performClick()
        waitFor("An admin will review your request")
        // The stub stores the name as full_name, whether the form sent full_name or name.
        assertTrue(TestServer.stub.signups.any { it.optString("full_name") == "Robin Vale" })
    }

    @Test fun signingOutReturnsToTheLoginScreen() {
        val (u, p) = TestServer.account()
        // Signing in before launch starts the activity past the login screen, behind the first-run
        // tour.
        runBlocking { Api(Prefs(ctx)).login(TestServer.url, u, p) }
        launch()
        waitFor("Skip")   // the first-run tour, over the main screen
        text("Skip").performClick()
        text("More").performClick()
        text("Account").performClick()
        // Sign out may lie below the visible part of the Account screen; scrolling to it first
        // lets the click reach it.
        text("Sign out").performScrollTo().performClick()
        waitFor("Sign in")
        // The stub's logout drops the session; this checks that the app cleared its own copy as
        // well.
        assertEquals(null, Prefs(ctx).token)
    }

    @Test fun withGlassOnThePlacesSitBelowTheFloatingBars() {
        val (u, p) = TestServer.account()
        runBlocking { Api(Prefs(ctx)).login(TestServer.url, u, p) }
        // Set before launch; close() turns ThemeChoice.glass back off for later tests.
        Prefs(ctx).glass = true
        launch()
        waitFor("Updated")
        // The Refresh node's bounds stand for the floating bars: the first row of the list must
        // start at or below their bottom edge.
        val bars = text("Refresh").fetchSemanticsNode().boundsInRoot
        assertTrue(text("All").fetchSemanticsNode().boundsInRoot.top >= bars.bottom)
    }

    @Test fun aSessionTheServerNoLongerKnowsReturnsToTheLoginScreen() {
        // This token is not among the stub's sessions, so me() answers any call that needs a
        // session with 401 "Please sign in again."
        Prefs(ctx).token = "expired-session"
        launch()
        waitFor("Sign in")
        assertEquals(null, Prefs(ctx).token)
    }
}
