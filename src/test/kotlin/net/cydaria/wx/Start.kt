/*
 * Starts the app the way it runs here: the stub server in-process, then MainActivity under
 * Robolectric pointed at it, and writes a picture of the first screen to target/start.png.
 * Run it with `mvn -B test -Dtest=Start` (it is not a *Test class, so the normal run skips it).
 */
package net.cydaria.wx

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start {
    @Test fun start() {
        // PixelCopy's hardware mode draws haze's blur too, when glass is on.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        Prefs(ctx).server = TestServer.url
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            shadowOf(Looper.getMainLooper()).idle()
            var result = -1
            lateinit var bmp: Bitmap
            s.onActivity { a ->
                val v = a.window.decorView
                bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(a.window, bmp, { result = it }, Handler(Looper.getMainLooper()))
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(PixelCopy.SUCCESS, result)
            val out = File("target/start.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Stub server: ${TestServer.url}; first screen: ${out.absolutePath}")
        }
    }
}
