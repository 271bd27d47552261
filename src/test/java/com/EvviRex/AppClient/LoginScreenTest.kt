/*
 * Drives the login screen against the stub server: sessions with and without remember-me across
 * restarts, the two-factor step, and each error message.
 */
package com.EvviRex.AppClient

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Test

class LoginScreenTest : AppTestBase() {
    /**
     * Only the server URL is stored, so the app opens on the login screen.
     */
    private fun openLogin() { runBlocking { session.saveServerUrl(server.url) }; launch() }

    private fun signIn(user: String, pass: String) {
        waitText(s("auth.username")).performTextReplacement(user)
        waitText(s("auth.password")).performTextReplacement(pass)
        // Requiring a click action picks the button carrying the sign-in label.
        compose.onNode(hasText(s("auth.sign_in")) and hasClickAction()).performClick()
    }

    @Test fun signInKeepsTheSessionOnlyWithRememberMe() {
        openLogin()
        signIn("demo", "demo123")
        waitText(s("sidebar.home"))
        // Without remember-me, a restart shows login again, so the remember-me label can be
        // clicked next.
        launch()
        clickText(s("auth.remember_me"))
        signIn("demo", "demo123")
        waitText(s("sidebar.home"))
        launch()
        waitText(s("sidebar.home"))
    }

    @Test fun twoFactorStepGoesBackAndSignsIn() {
        openLogin()
        signIn("secure", "secure123")
        clickText(s("common.back"))
        signIn("secure", "secure123")
        waitText(s("mobile.2fa_code")).performTextReplacement("123456")
        clickText(s("mobile.2fa_verify"))
        waitText(s("sidebar.home"))
    }

    @Test fun errorsShowOnTheirStep() {
        openLogin()
        signIn("", "")
        waitText(s("mobile.fill_all_fields"))
        signIn("demo", "wrong")
        waitText(s("auth.error_credentials"))
        signIn("blocked", "blocked123")
        waitText(s("mobile.account_disabled"))
        // This account passes the password step and reaches two-factor, where an empty code and
        // then a wrong code each show their own message.
        signIn("secure", "secure123")
        clickText(s("mobile.2fa_verify"))
        waitText(s("mobile.2fa_code_required"))
        waitText(s("mobile.2fa_code")).performTextReplacement("000000")
        clickText(s("mobile.2fa_verify"))
        waitText(s("mobile.2fa_invalid_code"))
    }
}
