/*
 * Drives the wallet screens against the stub server: balance and movements, then deposits through
 * a chosen gateway and amount, covering crypto instructions with clipboard copy, cancelling,
 * browser payment completed by setting the server-side paid flag, and amount bounds. Each deposit
 * test goes through deposit(), which signs in and opens the wallet first. Assertions read
 * server.state directly to confirm what reached the server.
 */
package com.EvviRex.AppClient

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WalletDepositTest : AppTestBase() {
    private fun back() = compose.onNodeWithContentDescription(s("common.back")).performClick()
    /**
     * Passes only when no node carries the text at this moment; it does not wait for the text to
     * go away.
     */
    private fun absent(text: String) = assertTrue(compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
    private fun openWallet() { startSignedIn(); clickText(s("sidebar.wallet")); waitText(s("user.balance_available")) }
    private fun deposit(gateway: String, amount: String) {
        openWallet()
        clickText(s("deposit.recharge"))
        clickText(gateway)
        // Assumes the deposit form has exactly one field that accepts text, the amount; onNode
        // fails if none or several match.
        compose.onNode(hasSetTextAction()).performTextInput(amount)
        clickText(s("deposit.pay"))
    }

    @Test fun walletShowsBalanceAndMovements() {
        openWallet()
        waitText("$100.00 USD")
        waitText("Order ORD-1001: iPhone Carrier Check")
        waitText("+125.00 USD")
    }

    @Test fun startedDepositShowsInstructionsAndCanBeContinued() {
        deposit("USDT (TRC20)", "20")
        waitText(s("deposit.processing_payment"))
        waitText(s("deposit.crypto_instructions"))
        listOf("TRC20", "Send only USDT on TRC20").forEach { waitText(it) }
        val address = "TXq7demoWalletAddr9fK2mNpL4sVbE8cH1"
        waitText(address)
        compose.onAllNodesWithContentDescription(s("common.copy")).onFirst().performClick()
        scenario!!.onActivity { assertEquals(address, it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()) }
        back()
        clickText(s("deposit.continue_payment"))
        waitText(address)
        waitText("20.00 USD")
    }

    @Test fun cancelledDepositLeavesNoPendingCard() {
        deposit("PayPal", "10")
        clickText(s("deposit.cancel_deposit"))
        waitText(s("user.balance_available"))
        absent(s("deposit.payment_in_progress"))
        assertEquals("cancelled", server.state.deposits.single().status)
    }

    @Test fun paidDepositCompletesAndCreditsTheBalance() {
        deposit("PayPal", "20")
        clickText(s("deposit.open_browser"))
        val intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(server.state.deposits.single().request_uid, intent.data!!.lastPathSegment)
        // The stub keeps a deposit pending until this flag is set. The next status request then
        // completes it and credits 20, so the shown balance goes from 100.00 to 120.00.
        server.state.deposits.single().paid = true
        waitText(s("deposit.payment_completed"))
        back()
        waitText("$120.00 USD")
        absent(s("deposit.payment_in_progress"))
    }

    @Test fun outOfBoundsAmountSendsNothingAndNoGatewaysIsShown() {
        deposit("PayPal", "501")
        // 501 is one above the maximum of 500 named in the expected error text, so the field must
        // be flagged and no deposit recorded on the server.
        compose.onNode(hasSetTextAction()).assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        waitText("Min 5.00 – Max 500.00")
        assertTrue(server.state.deposits.isEmpty())
        // Emptying the gateway list after the first visit makes reopening recharge show the
        // no-gateways message.
        server.state.gateways.clear()
        back()
        clickText(s("deposit.recharge"))
        waitText(s("deposit.no_gateways"))
    }
}
