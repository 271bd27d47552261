/*
 * Exercises the services catalogue and order form against the stub server: search with group
 * filtering, placing an order, the balance drop, and each client-side and server-side refusal.
 */
package com.EvviRex.AppClient

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class ServicesOrderTest : AppTestBase() {
    private fun gone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun confirm() = waitText(s("mobile.confirm_order")).performScrollTo().performClick()
    private fun imei(label: String, v: String) = waitText(label).performTextReplacement(v)
    private fun openServices() { startSignedIn(); clickText(s("sidebar.services")); waitText("iPhone Carrier Check") }

    @Test fun catalogueSearchAndGroupFilterNarrowTheList() {
        openServices()
        compose.onNode(hasSetTextAction()).run { performTextInput("Check"); performImeAction() }
        gone("Tool Credits")
        waitText("Serial Number Check")
        // The search text stays applied when the group chip is tapped, so the two filters together
        // match nothing.
        clickText("Server Services")
        waitText(s("common.no_results"))
    }

    @Test fun placedOrderShowsInDetailAndChargesTheBalance() {
        openServices()
        clickText("Server Services")
        gone("iPhone Carrier Check")
        clickText(s("mobile.order_btn"))
        waitText("${s("common.price")}: $5.00")
        // Raises the quantity, so the price doubles from 5.00 to 10.00. After confirming, home
        // shows the 100.00 starting balance less 10.
        compose.onNodeWithContentDescription("+").performClick()
        waitText("${s("common.price")}: $10.00")
        confirm()
        waitText("ORD-1006")
        waitText("10.00 USD")
        compose.onNodeWithContentDescription(s("common.back")).performClick()
        clickText(s("sidebar.home"))
        waitText("$90.00 USD")
    }

    @Test fun orderRulesAndServerRefusals() {
        openServices()
        // The second order button opens a service whose required Model field blocks the first
        // confirm.
        compose.onAllNodesWithText(s("mobile.order_btn"))[1].performClick()
        imei(s("mobile.imei_field"), "354123456789099")
        waitText("Mexico")
        confirm()
        waitText("${s("mobile.field_required")}: Model")
        compose.onNodeWithContentDescription(s("common.back")).performClick()
        clickText(s("mobile.order_btn"))
        confirm()
        waitText(s("mobile.enter_imei"))
        imei("IMEI", "3520990")
        confirm()
        waitText("${s("mobile.min_length")}: 15")
        imei("IMEI", "352099001761481")
        // A zero balance makes the server refuse. Restoring it lets the next confirm reach the
        // duplicate-order check, whose dialog names ORD-1003.
        server.state.user("demo").balance = 0.0
        confirm()
        waitText(s("user.insufficient_balance"))
        server.state.user("demo").balance = 100.0
        confirm()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("ORD-1003", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        clickText(s("common.cancel"))
        gone(s("mobile.duplicate_title"))
        // After cancelling, confirming again and accepting the duplicate places the order as
        // ORD-1006.
        confirm()
        clickText(s("mobile.duplicate_confirm_btn"))
        waitText("ORD-1006")
    }
}
