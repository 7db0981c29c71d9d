/*
 * Checks the tabs that show server pages in a WebView, plus the severe summary line. Under an
 * empty compose rule, each test builds a ComponentActivity with Robolectric and sets Compose
 * content on it directly. Pages are checked by waiting for idle and searching the activity's view
 * tree for the WebView, then reading the shadow's last loaded URL or its JavaScript bridge.
 * RadarNav and CookieManager are process-wide, and the tests read them after acting through the
 * UI.
 */
package net.cydaria.wx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadarTabTest {
    /**
     * The empty rule hosts no content itself; it still syncs with Compose, so waitForIdle and
     * waitUntil work on content set below.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun signedIn() = Prefs(ctx).also { TestServer.signIn(it) }

    /**
     * setup() takes the activity through create, start and resume before its content is set.
     */
    private fun show(content: @Composable () -> Unit): Activity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { content() } }

    private fun web(a: Activity): WebView {
        // Depth-first search of the view tree, returning the first WebView found.
        fun find(v: View): WebView? =
            v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        compose.waitForIdle()
        // Waits for idle first so the WebView exists and its last load is done; !! fails the test
        // if none is found.
        return find(a.window.decorView)!!
    }

    /**
     * MainScope is not tied to any composition, so work it starts is not cancelled when content
     * leaves.
     */
    private fun tabs(prefs: Prefs, tab: MutableIntState) = TabContent(NAV_TABS, prefs, MainScope(), ctx, {}, tab,
        mutableStateOf(null), mutableStateOf(null), mutableLongStateOf(0L), mutableStateOf(false), mutableStateOf(null))

    @Test fun eachTabLoadsItsServerPageWithTheSessionCookie() {
        val prefs = signedIn()
        // RadarNav.focus is process-wide; clearing it means the Map tab loads without any place in
        // its URL.
        RadarNav.focus.value = null
        val tab = mutableIntStateOf(NAV_TABS.indexOf("Map"))
        val a = show { tabs(prefs, tab).Content() }
        for ((t, page) in listOf("Map" to "/?embed=app#map", "Severe" to "/?embed=app#severe", "My Weather" to "/?embed=app&place=here#mw")) {
            // Changing the shared tab state recomposes onto that tab's page before web() waits for
            // idle.
            tab.intValue = NAV_TABS.indexOf(t)
            assertEquals(t, prefs.server + page, shadowOf(web(a)).lastLoadedUrl)
        }
        // The session token reaches the pages as the wx_session cookie on the server's URL.
        assertEquals("wx_session=${prefs.token}", CookieManager.getInstance().getCookie(prefs.server))
    }

    @Test fun severeNowLineShowsTheServersCounts() {
        val prefs = signedIn()
        TestServer.stub.setLevel("sv-1", "severe", "Tornado warning")
        TestServer.stub.setLevel("sv-2", "watch")
        show { SevereNowLine(prefs) }
        // The line loads asynchronously, so the test waits for its heading first.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Severe weather now")).fetchSemanticsNodes().isNotEmpty() }
        val s = runBlocking { Api(prefs).severeUs() }
        val c = s.getJSONObject("counts")
        // Pluralises a count: 1 gives "1 warning" and 3 gives "3 warnings".
        fun n(k: String, one: String, many: String) = c.getInt(k).let { "$it " + if (it == 1) one else many }
        // The expected line is built from the same severeUs response, so no counts are hard-coded.
        compose.onNodeWithText(n("warnings", "warning", "warnings") + " (${c.getInt("tornado_warnings")} tornado) · " +
            n("watches", "watch", "watches") + " · " + n("reports", "report area", "report areas") +
            " in the last ${s.getInt("report_hours")} h").assertExists()
    }

    @Test fun thePagesShareHandsAnAllowedFileToAChooserAndRefusesOtherTypes() {
        val a = show { RadarTab(signedIn(), null) }
        // The bridge the page calls is registered on the WebView under the name "Android".
        val bridge = shadowOf(web(a)).getJavascriptInterface("Android") as ShareBridge
        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
        val b64 = Base64.encodeToString(png, Base64.NO_WRAP)
        bridge.share(b64, "text/html", "page.html", "")
        // A refused type starts no activity.
        assertNull(shadowOf(a).nextStartedActivity)
        bridge.share(b64, "image/png", "../radar map.png", "Radar")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        // The slash and the space in "../radar map.png" become underscores, giving
        // ".._radar_map.png", so the file lands inside photos/share.
        assertEquals("content://net.cydaria.wx.photos/photos/share/.._radar_map.png",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        // The decoded base64 bytes are written unchanged to the cache file that the content URI
        // serves.
        assertArrayEquals(png, File(ctx.cacheDir, "photos/share/.._radar_map.png").readBytes())
    }

    @Test fun openingAPlaceSwitchesToTheMapCentredOnIt() {
        val prefs = signedIn()
        val tab = mutableIntStateOf(NAV_TABS.indexOf("Places"))
        val content = tabs(prefs, tab)
        val a = show {
            // MainScreenContent returns a composable that is called at once. Its trailing lambda
            // draws TabContent only while the Map tab is selected.
            MainScreenContent(false, LocalDensity.current, mutableStateOf(0.dp), false, false, tab, NAV_TABS, false, false,
                mutableStateOf(null), false, {}, 0, rememberCoroutineScope(), prefs, ctx, {}, mutableStateOf(false),
                mutableLongStateOf(0L), mutableStateOf(""), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false),
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
            ) { if (NAV_TABS[tab.intValue] == "Map") content.Content() }()
        }
        compose.waitForIdle()
        // Called from the test, outside composition; the tab change and the new load show after
        // idle.
        RadarNav.open(30.27, -97.74, "Austin, TX")
        // The place name is form-encoded in the URL, so "Austin, TX" becomes "Austin%2C+TX".
        assertEquals(prefs.server + "/?embed=app&lat=30.27&lon=-97.74&name=Austin%2C+TX#map", shadowOf(web(a)).lastLoadedUrl)
        assertEquals("Map", NAV_TABS[tab.intValue])
    }
}
