/*
 * Checks setup: tapping connect with no URL shows the enter-URL prompt, then entering the stub
 * server's URL reaches the login screen and the session keeps that URL.
 */
package com.EvviRex.AppClient

import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SetupScreenTest : AppTestBase() {
    @Test fun blankUrlWarnsThenServerUrlOpensLoginAndIsStored() {
        launch()
        clickText(s("mobile.connect"))
        waitText(s("mobile.enter_url"))
        waitText(s("mobile.server_url")).performTextInput(server.url)
        clickText(s("mobile.connect"))
        waitText(s("auth.username"))
        assertEquals(server.url, runBlocking { session.serverUrl.first() })
    }
}
