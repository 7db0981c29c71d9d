/*
 * The in-app update. state is what the update dialog shows. install downloads the release APK,
 * reporting Downloading with its percentage, checks it against the release's SHA-256, then writes
 * it into a PackageInstaller session and commits it; the installer's answer arrives at
 * UpdateReceiver, which sets Done or Failed (or shows the installer's confirm screen first). An app
 * not yet allowed to install packages gets NeedsPermission, and openInstallPermission opens that
 * setting. dueForCheck throttles the what's-new check to once every six hours, process-wide.
 */
package net.cydaria.wx

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

object Updater {
    val state: MutableState<UpdateState> = mutableStateOf(UpdateState.Idle)

    @Volatile private var checkedAt = 0L

    fun dueForCheck(): Boolean {
        val now = System.currentTimeMillis()
        if (now - checkedAt < 6 * 60 * 60_000L) return false
        checkedAt = now
        return true
    }

    /** Whether the user has let this app install packages ("Install unknown apps"). */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(ctx: Context) {
        try {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { }
    }

    /** Download [apk] (a server path or a full URL), check it against [sha] and hand it to the installer. */
    suspend fun install(ctx: Context, apk: String, sha: String) = withContext(Dispatchers.IO) {
        state.value = UpdateState.Checking
        try {
            val file = download(ctx, apk)
            // A blank checksum is not checked; a wrong one never reaches the installer.
            if (sha.isNotBlank() && !sha.equals(sha256(file), ignoreCase = true)) {
                file.delete()
                state.value = UpdateState.Failed("The download was damaged. Try again")
                return@withContext
            }
            state.value = UpdateState.Installing
            commit(ctx, file)
        } catch (e: Exception) {
            state.value = UpdateState.Failed("Couldn't download the update (${e.message ?: e.javaClass.simpleName})")
        }
    }

    private fun download(ctx: Context, apk: String): File {
        val api = Api(Prefs(ctx))
        val req = if (apk.startsWith("http")) Request.Builder().url(apk).build() else api.request(apk).get().build()
        val file = File(ctx.cacheDir, "update.apk")
        Api.streamClient.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw ApiException(res.code, "HTTP ${res.code}")
            val body = res.body ?: throw ApiException(res.code, "empty download")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { inp ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) state.value = UpdateState.Downloading((done * 100 / total).toInt())
                    }
                }
            }
        }
        return file
    }

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { inp ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = inp.read(buf); if (n < 0) break; d.update(buf, 0, n) }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    private fun commit(ctx: Context, file: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Mutable: the installer adds its status extras to this intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val done = PendingIntent.getBroadcast(ctx, id, Intent(ctx, UpdateReceiver::class.java), flags)
            session.commit(done.intentSender)
        }
        file.delete()
    }
}

/** The update dialog's button: install the release in [n], or ask for the install permission first. */
fun updateDialogStart(apk: String, sha: String, scope: CoroutineScope, ctx: Context, n: JSONObject) {
    if (!Updater.canInstall(ctx)) {
        Updater.state.value = UpdateState.NeedsPermission
        return
    }
    scope.launch { Updater.install(ctx, apk, sha) }
}
