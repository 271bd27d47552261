/*
 * Covers data-layer rules outside the UI: locale fallback and cached translations, migration of a
 * legacy token key in the session store, re-emission of a renewed token, and ApiClient's bearer
 * header with a single unauthorized signal. Tests run in runBlocking against the shared stub
 * server or a local JDK HTTP server.
 */
package com.EvviRex.AppClient.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.EvviRex.AppClient.AppTestBase
import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.repository.LocaleManager
import com.EvviRex.AppClient.data.repository.SessionManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest : AppTestBase() {
    @Test fun localeManagerFallsBackToSpanishAndToCachedStrings() = runBlocking {
        val lm = LocaleManager(context)
        Locale.setDefault(Locale.FRENCH)
        assertEquals("es", lm.getCurrentLocaleSync())
        ApiClient.setBaseUrl(server.url)
        // Reads the stub's pt strings. After server.stop(), the en request must return that same
        // pt map, so a failed fetch has to give back the last cached strings instead of failing.
        val pt = lm.fetchAndCache("pt")
        assertEquals(server.state.i18n["pt"], pt)
        server.stop()
        assertEquals(pt, lm.fetchAndCache("en"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun sessionMigratesLegacyTokenAndClearSessionKeepsUrl() = runBlocking {
        // Reaches the file-level DataStore by reflection so the test can write the legacy token
        // key directly.
        val store = Class.forName("com.EvviRex.AppClient.data.repository.SessionManagerKt")
            .getDeclaredMethod("getDataStore", Context::class.java).apply { isAccessible = true }
            .invoke(null, context) as DataStore<Preferences>
        val legacy = stringPreferencesKey("token")
        session.saveServerUrl(server.url)
        store.edit { it[legacy] = "old" }
        assertEquals("old", session.token.first())
        store.edit { it.remove(legacy) }
        // A fresh SessionManager still reads old after the legacy key is removed, so the value
        // must have been copied to another key on the first read.
        assertEquals("old", SessionManager(context).token.first())
        session.clearSession()
        assertEquals("", session.token.first())
        assertEquals(server.url, session.serverUrl.first())
    }

    @Test fun tokenReemitsWhenRenewedForTheSameUser() = runBlocking {
        val seen = mutableListOf<String>()
        session.saveSession("t1", "demo")
        val job = launch { session.token.collect { seen += it } }
        withTimeout(5_000) { while (seen.lastOrNull() != "t1") delay(10) }
        session.saveSession("t2", "demo")
        withTimeout(5_000) { while (seen.lastOrNull() != "t2") delay(10) }
        job.cancel()
    }

    @Test fun apiClientSendsTokenAndSignals401OnlyWithOne() = runBlocking {
        val auth = mutableListOf<String?>()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { auth += it.requestHeaders.getFirst("Authorization"); it.sendResponseHeaders(401, -1); it.close() }
        http.start()
        var events = 0
        // UNDISPATCHED starts collecting at once, before any request is sent, so no signal can be
        // missed.
        val job = launch(start = CoroutineStart.UNDISPATCHED) { ApiClient.unauthorizedEvent.collect { events++ } }
        ApiClient.setBaseUrl("http://127.0.0.1:${http.address.port}/")
        // Without a token the first 401 carries no Authorization header and must not count as an
        // event; only the 401 answering the Bearer t1 call does.
        ApiClient.service.getProfile(); yield()
        ApiClient.setToken("t1")
        ApiClient.service.getProfile(); yield()
        job.cancel(); http.stop(0)
        assertEquals(listOf(null, "Bearer t1"), auth)
        assertEquals(1, events)
    }
}
