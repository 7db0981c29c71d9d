/*
 * Decides whether the phone is linked to a car, either from the car UI mode or from Bluetooth
 * devices on the headset profile, judged by device class and name. checkConnectedCar fetches the
 * headset proxy asynchronously, runs isCarDevice on each connected device, closes the proxy and
 * then reports through done. Both Bluetooth paths first pass bluetoothAllowed, and every exception
 * or missing service turns into false.
 */
package net.cydaria.wx

import android.Manifest
import android.annotation.SuppressLint
import android.app.UiModeManager
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.text.Regex

/** Detects when the phone is connected to a vehicle. Conservative by design:
 *  any Bluetooth/permission/API surprise degrades to "not a car". */
object Vehicle {
    /**
     * Before Android 12 (API 31), BLUETOOTH_CONNECT is not a runtime permission, so older versions
     * always pass.
     */
    fun bluetoothAllowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** A connected device that's positively identifiable as a vehicle —
     *  AUDIO_VIDEO_CAR class, OR an AUDIO_VIDEO_HANDSFREE whose name
     *  matches a known automaker/infotainment product. */
    fun isCarDevice(ctx: Context, d: BluetoothDevice?): Boolean {
        if (d == null || !bluetoothAllowed(ctx)) return false
        // Reading the class can throw without permission; a throw or a null class counts as not a
        // car.
        val cls = try { d.bluetoothClass?.deviceClass } catch (e: Exception) { null } ?: return false
        if (cls == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) return true
        // Any class other than car audio or hands-free, such as a plain headset, ends here with
        // false.
        if (cls != BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) return false
        // Hands-free devices count only when their name matches a known car maker or system.
        val name = try { d.name } catch (e: Exception) { null } ?: return false
        // Matches whole words and ignores case: "Ford SYNC 3" matches, but "Carlos" does not,
        // because "car" needs a word boundary after it.
        return CAR_NAME.containsMatchIn(name)
    }

    /**
     * Compiled once when Vehicle is first used; "my ?car" covers both "mycar" and "my car".
     */
    private val CAR_NAME = Regex(
        "(?i)\\b(car|my ?car|carplay|android auto|uconnect|sync|mylink|entune|starlink|mbux|idrive|toyota|lexus|honda|acura|ford|lincoln|chevy|chevrolet|gmc|buick|cadillac|dodge|ram|jeep|chrysler|nissan|infiniti|kia|hyundai|genesis|mazda|subaru|mitsubishi|bmw|mercedes|audi|vw|volkswagen|porsche|volvo|tesla|rivian)\\b"
    )

    /** True when the UiModeManager reports the car UI mode type. */
    @SuppressLint("SwitchIntDef")
    fun carMode(ctx: Context): Boolean {
        val mgr = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            ?: return false
        return mgr.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }

    /** Asks the headset profile for its connected devices and reports via [done]
     *  whether any of them is a car; false when Bluetooth is not permitted,
     *  unavailable, off, or the query fails. */
    @SuppressLint("MissingPermission")
    fun checkConnectedCar(ctx: Context, done: (Boolean) -> Unit) {
        // Each early exit still calls done exactly once, so callers get an answer on these paths.
        if (!bluetoothAllowed(ctx)) { done(false); return }
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter ?: run { done(false); return }
        if (!adapter.isEnabled) { done(false); return }
        try {
            // The proxy arrives later through onServiceConnected, so done may run after this
            // method has returned; a proxy that cannot be bound answers false at once.
            if (!adapter.getProfileProxy(
                ctx,
                object : BluetoothProfile.ServiceListener {
                    @SuppressLint("MissingPermission")
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        val inCar = try {
                            proxy.connectedDevices.any { isCarDevice(ctx, it) }
                        } catch (e: Exception) {
                            false
                        }
                        // The proxy is closed before reporting, so the binding is released even if
                        // done throws.
                        try { adapter.closeProfileProxy(profile, proxy) } catch (e: Exception) {}
                        done(inCar)
                    }

                    override fun onServiceDisconnected(profile: Int) {}
                },
                BluetoothProfile.HEADSET,
            )) done(false)
        } catch (e: Exception) {
            done(false)
        }
    }
}
