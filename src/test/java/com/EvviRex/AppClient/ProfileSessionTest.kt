/*
 * Checks the profile screen's data and language switching with cached strings. Also checks where
 * logout, a server change and an expired token leave the app and the stored session.
 */
package com.EvviRex.AppClient

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.EvviRex.AppClient.ui.i18n.getFallbackStrings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ProfileSessionTest : AppTestBase() {
    private fun openProfile() { startSignedIn(); clickText(s("sidebar.profile")) }

    private fun scrollClick(text: String) { waitText(text).performScrollTo().performClick() }

    /**
     * Polls the stored token and server URL until both equal the given values.
     */
    private fun waitSession(token: String, url: String) =
        compose.waitUntil(5_000) { runBlocking { session.token.first() == token && session.serverUrl.first() == url } }

    @Test fun profileShowsUserAndServer() {
        openProfile()
        val u = server.state.user("demo")
        listOf(u.email, u.username, u.full_name!!, u.phone!!, u.language!!, "Demo Panel", server.url, s("mobile.server_info")).forEach { waitText(it) }
    }

    @Test fun languageChangeShowsServerStringsNowAndOnNextStart() {
        openProfile()
        compose.onNodeWithContentDescription(s("user.language")).performClick()
        clickText("Português")
        val pt = server.state.i18n["pt"]!!["mobile.server_info"]!!
        waitText(pt)
        waitText(getFallbackStrings("pt")["layout.logout"]!!)
        // With the server stopped, the restarted app must still show the Portuguese server string,
        // so it has to come from the cache.
        server.stop()
        launch()
        clickText(getFallbackStrings("pt")["sidebar.profile"]!!)
        waitText(pt)
    }

    @Test fun logoutChangeServerAnd401LandWhereTheyShould() {
        openProfile()
        scrollClick(s("layout.logout"))
        waitText(s("auth.login_title"))
        waitSession("", server.url)

        openProfile()
        scrollClick(s("mobile.change_server"))
        waitText(s("mobile.setup_title"))
        waitSession("", "")

        startSignedIn()
        waitText("demo")
        // Emptying the server's token set makes the next request unauthorised. The app must return
        // to login, clearing the token but keeping the URL.
        server.state.tokens.clear()
        clickText(s("sidebar.profile"))
        waitText(s("auth.login_title"))
        waitSession("", server.url)
    }
}
