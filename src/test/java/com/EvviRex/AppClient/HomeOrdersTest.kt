/*
 * Signed-in tests for the home screen, the orders list's search and status filter, and order
 * detail, checked against the server's seeded data.
 */
package com.EvviRex.AppClient

import android.content.ClipboardManager
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeOrdersTest : AppTestBase() {
    /**
     * Types into the screen's one editable field and fires the keyboard action, which starts the
     * search.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction()).run { performTextInput(text); performImeAction() }
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Reads the window flags on the activity's thread; true while FLAG_SECURE is set.
     */
    private fun secure(): Boolean { var f = 0; scenario!!.onActivity { f = it.window.attributes.flags }; return f and FLAG_SECURE != 0 }
    private fun tap(text: String) = waitText(text).performScrollTo().performClick()
    private fun back() = compose.onNodeWithContentDescription(s("common.back")).performClick()

    @Test fun homeShowsBalanceAndRecentOrders() {
        startSignedIn()
        waitText("$100.00 USD")
        waitText("demo")
        waitText("ORD-1003")
    }

    @Test fun ordersSearchAndStatusFilterNarrowTheList() {
        startSignedIn()
        clickText(s("sidebar.orders"))
        waitText("#1004")
        // Searching 35 must drop #1004 and keep #1002; the status chip then narrows the list
        // further to #1001.
        search("35")
        gone("#1004")
        waitText("#1002")
        clickText(s("mobile.status_completed"))
        gone("#1002")
        waitText("#1001")
    }

    @Test fun detailShowsTheOrderAndCopiesItsCode() {
        startSignedIn()
        tap("ORD-1001")
        listOf("356938035643809", "2.50 USD", "Done").forEach { waitText(it) }
        val code = "Carrier: AT&T - Clean"
        waitText(code)
        // The detail window must be marked secure, and must lose the flag within five seconds
        // after going back.
        assertTrue(secure())
        tap(s("common.copy"))
        scenario!!.onActivity { assertEquals(code, it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()) }
        back()
        compose.waitUntil(5_000) { !secure() }
    }

    @Test fun missingOrderAndEmptySearchShowTheirMessages() {
        startSignedIn()
        waitText("ORD-1004")
        // Removed on the server after home has listed it, so opening it reaches a missing order.
        server.state.orders.removeIf { it.id == 1004 }
        tap("ORD-1004")
        waitText(s("mobile.order_not_found"))
        back()
        clickText(s("sidebar.orders"))
        waitText("#1003")
        search("nomatch")
        waitText(s("user.no_orders"))
    }
}
