/*
 * Relaunches the app with more saved state each time and checks where it starts: setup without a
 * URL, login with one, recent orders when signed in, and a security dialog first when the build
 * tags include test-keys.
 */
package com.EvviRex.AppClient

import android.app.AlertDialog
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

class StartRoutesTest : AppTestBase() {
    @Test fun startRoutesAndRootWarning() {
        launch()
        waitText(s("mobile.setup_title"))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        runBlocking { session.saveServerUrl(server.url) }
        launch()
        waitText(s("auth.login_title"))

        startSignedIn()
        waitText(s("user.recent_orders"))

        ShadowBuild.setTags("release-keys,test-keys")
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Aviso de seguridad", shadowOf(dialog).title.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper work so the dismissal takes effect before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        waitText(s("user.recent_orders"))
    }
}
