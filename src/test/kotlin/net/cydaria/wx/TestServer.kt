/*
 * Test support: the stand-in server (stubs/StubServer.kt) started in-process once per test JVM
 * (per Robolectric sandbox) on a free port, with this JVM trusting its certificate. Touch it
 * before the first Api is built in a JVM: OkHttp reads the trust store when Api's client is made.
 */
package net.cydaria.wx

import java.io.File
import kotlinx.coroutines.runBlocking
import net.cydaria.wx.stubs.StubServer

object TestServer {
    val stub: StubServer by lazy { StubServer(0, File("target/stub")).also { it.trustThisJvm() } }
    val url: String get() = stub.url
    private var n = 0

    /** A new account on the stub with a fresh name and password: (username, password). */
    fun account(role: String = "user", mustChange: Boolean = false, mfaCode: String? = null): Pair<String, String> {
        val name = "u${++n}-${StubServer.token().take(6)}"
        val password = StubServer.token().take(12)
        stub.addAccount(name, password, role, mustChange, mfaCode)
        return name to password
    }

    /** Points [prefs] at the stub, signed in through Api.login as a new account: (username, password). */
    fun signIn(prefs: Prefs, role: String = "user"): Pair<String, String> =
        account(role).also { (u, p) -> runBlocking { Api(prefs).login(url, u, p) } }
}
