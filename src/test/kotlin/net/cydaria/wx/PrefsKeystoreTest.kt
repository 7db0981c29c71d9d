package net.cydaria.wx

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsKeystoreTest {
    // Prefs's store, opened as Prefs.openCreate() opens it (Prefs.kt joins the build with SettingsSync and Widgets).
    private fun open(ctx: Context) = EncryptedSharedPreferences.create(
        ctx, "wx_secure",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    @Test fun aTokenWrittenIsReadBackThroughANewStore() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        open(ctx).edit().putString("token", "t-123").commit()
        assertEquals("t-123", open(ctx).getString("token", null))
    }
}
