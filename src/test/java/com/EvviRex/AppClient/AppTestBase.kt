/*
 * Base for the app's Robolectric UI tests. Before each test it starts a new StubServer, installs a
 * fake key store, and clears session and locale storage; the activity starts only when a test
 * asks. Helpers log in over plain HTTP so a test can begin signed in, resolve string keys as the
 * app would in English, and wait for text.
 */
package com.EvviRex.AppClient

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.i18n.createTranslationFn
import com.EvviRex.AppClient.ui.i18n.getFallbackStrings
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.FakeAndroidKeyStore
import stubs.StubServer

/** Fresh stand-in server and cleared stored state per test; the activity starts only in launch(). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Empty, since ActivityScenario starts the activity; the rule still drives waits and node
     * lookups.
     */
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var server: StubServer
    var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val session by lazy { SessionManager(context) }

    @Before fun startStub() {
        server = StubServer.start(0)
        FakeAndroidKeyStore.install()
        // A fixed US locale keeps formatted numbers in the form tests expect, such as 100.00
        // rather than 100,00.
        Locale.setDefault(Locale.US)
        runBlocking {
            session.clearAll()
            localeStore().edit { it.clear() }
        }
        // ApiClient is process-wide, so this drops a token left by an earlier test.
        ApiClient.clearToken()
    }

    @After fun stopStub() {
        scenario?.close()
        server.stop()
    }

    /**
     * Reaches the locale DataStore through the top-level getLocaleStore function in
     * LocaleManagerKt, by reflection with access forced, so setup can clear it.
     */
    @Suppress("UNCHECKED_CAST")
    fun localeStore(): DataStore<Preferences> =
        Class.forName("com.EvviRex.AppClient.data.repository.LocaleManagerKt")
            .getDeclaredMethod("getLocaleStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, context) as DataStore<Preferences>

    /** (Re)starts MainActivity on the stored state. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Logs in over HTTP, stores server URL + token, then launch(); returns the token. */
    fun startSignedIn(user: String = "demo", pass: String = "demo123"): String {
        val c = URL(server.url + "mobile/v1/auth/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"username":"$user","password":"$pass"}""".toByteArray()) }
        // Reads the token field of the JSON reply; a reply without it fails the test here.
        val token = Gson().fromJson(c.inputStream.reader(), JsonObject::class.java)["token"].asString
        runBlocking {
            session.saveServerUrl(server.url)
            session.saveSession(token, user)
        }
        launch()
        return token
    }

    /** The text shown for [key] under locale "en" (fallback merged with the server's strings). */
    fun s(key: String): String = createTranslationFn(getFallbackStrings("en") + server.state.i18n["en"].orEmpty())(key)

    fun waitText(text: String, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        // Passing false lets the check return no nodes, instead of failing, while no compose root
        // exists yet. The wait therefore also covers activity start-up. The first match is
        // returned.
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes(false).isNotEmpty() }
        return compose.onAllNodesWithText(text).onFirst()
    }

    fun clickText(text: String) {
        waitText(text).performClick()
    }
}
