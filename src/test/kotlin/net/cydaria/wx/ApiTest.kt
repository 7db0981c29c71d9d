/*
 * Tests Api's login and site calls directly against the stub server, with no UI. Login is checked
 * on three paths. A good sign-in stores the normalized server, the trimmed username, the role and
 * a token the stub knows. A wrong password raises ApiException with the server's 401 and message
 * and leaves Prefs as it was. A plain-http address is refused before any session exists. Last, an
 * added site's matched address and private flag are read back through summary.
 */
package net.cydaria.wx

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        TestServer.stub
        prefs = Prefs(ApplicationProvider.getApplicationContext())
    }

    @Test fun loginStoresTokenUsernameAndRole() = runBlocking {
        val (user, pw) = TestServer.account(role = "admin")
        // The trailing slash and padded username are deliberate. The assertions below show both
        // are stripped before being stored.
        assertFalse(Api(prefs).login(TestServer.url + "/", " $user ", pw))
        assertEquals(TestServer.url, prefs.server)
        assertEquals(user, prefs.username)
        assertEquals("admin", prefs.role)
        assertEquals(user, TestServer.stub.sessions[prefs.token])
    }

    @Test fun wrongPasswordFailsWithTheServersMessageAndKeepsTheServer() = runBlocking {
        val (user, _) = TestServer.account()
        prefs.server = "https://before.example"
        try {
            Api(prefs).login(TestServer.url, user, "not-the-password"); fail()
        } catch (e: ApiException) {
            assertEquals(401, e.code)
            assertEquals("Wrong username or password.", e.message)
        }
        // The failed login must not overwrite the server saved from before.
        assertEquals("https://before.example", prefs.server)
        assertNull(prefs.token)
    }

    @Test fun addressWithoutHttpsIsRefusedBeforeAnyCall() = runBlocking {
        val (user, pw) = TestServer.account()
        val sessions = TestServer.stub.sessions.size
        try {
            Api(prefs).login(TestServer.url.replace("https://", "http://"), user, pw); fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("The server address must start with https://", e.message)
        }
        // An unchanged session count shows the refusal happened before any request reached the
        // stub.
        assertEquals(sessions, TestServer.stub.sessions.size)
    }

    @Test fun anAddedSiteIsInTheNextSummary() = runBlocking {
        TestServer.signIn(prefs)
        val api = Api(prefs)
        val added = api.addSite("Barn", "12  oak st", "", onlyMe = true, radio = null)
        // The stub tidies the entered address: the double space collapses and words are
        // capitalized.
        assertEquals("12 Oak St", added.getString("matched_address"))
        // single fails if the new site is missing or listed twice.
        val site = objects(api.summary().optJSONArray("sites")).single { it.optString("id") == added.getString("id") }
        assertEquals("Barn", site.getString("name"))
        assertTrue(site.getBoolean("private"))
    }
}
