/*
 * Follows an alert notification all the way to its detail screen. The test signs in to the stub
 * server, adds a private site, raises a severe alert on it and posts it through
 * AlertNotifier.handle. It then starts MainActivity with that notification's own content intent.
 * Finally it waits for the Alerts tab's history and checks the detail dialog's level phrase.
 */
package net.cydaria.wx

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AlertNavTest {
    /**
     * The rule is empty because ActivityScenario launches MainActivity itself. The rule only
     * queries whatever composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun aTappedAlertNotificationOpensItsDetailOnTheAlertsTab() {
        val prefs = Prefs(ctx)
        val (user, _) = TestServer.signIn(prefs)
        val site = runBlocking { Api(prefs).addSite("Barn $user", "12 oak st", "", onlyMe = true, radio = null) }.getString("id")
        val a = TestServer.stub.raiseAlert(site, "severe", JSONObject().put("threat", "Rotation near the barn"))
        // Re-parsing gives handle a JSONObject separate from the one the stub returned.
        AlertNotifier.handle(ctx, JSONObject(a.toString()))
        // The notification's own tap intent, as the system would deliver it to MainActivity.
        val tap: Intent = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { shadowOf(it.contentIntent).savedIntent }.first { it.hasExtra(AlertNotifier.EXTRA_ALERT) }
        ActivityScenario.launch<MainActivity>(tap).use {
            // This fails if the history heading has not appeared within 10 seconds.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Alert history")).fetchSemanticsNodes().isNotEmpty() }
            // The detail dialog: the level phrase is only there, the history rows show the threat.
            compose.onNodeWithText("Severe weather impacting your area.").assertExists()
        }
    }
}
