/*
 * Shows the balance, a recharge button, an optional card for resuming a pending deposit, and the
 * transaction list. One effect, keyed on refreshTrigger, fetches the profile and then the
 * transactions, reads the pending deposit from the session, and clears loading. A caller changes
 * refreshTrigger to reload. Recharge and continue both go through onCreateDeposit: null starts a
 * new deposit, and the pending id resumes one.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.TransactionItem
import com.EvviRex.AppClient.data.model.UserProfile
import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.components.ListScreenSkeleton
import com.EvviRex.AppClient.ui.i18n.LocalStrings
import com.EvviRex.AppClient.ui.theme.gradientEnd
import com.EvviRex.AppClient.ui.theme.gradientStart
import com.EvviRex.AppClient.ui.theme.surface

@Composable
fun WalletScreen(session: SessionManager, onTabClick: (String) -> Unit, onCreateDeposit: (String?) -> Unit, refreshTrigger: Int) {
    val t = LocalStrings.current
    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var transactions by remember { mutableStateOf<List<TransactionItem>>(emptyList()) }
    // Keeps only the first part of the pair the session returns; non-null makes the
    // continue-payment card appear.
    var pendingUid by remember { mutableStateOf<String?>(null) }
    // Set to false after the first fetch and never back to true, so later refreshes keep the old
    // content on screen until new values arrive.
    var loading by remember { mutableStateOf(true) }

    LaunchedEffect(refreshTrigger) {
        try {
            // Both requests share one try, so if the profile call throws, transactions are not
            // fetched. A non-success status leaves the previous value in place. A successful
            // transactions response with no body gives an empty list.
            ApiClient.service.getProfile().let { if (it.isSuccessful) profile = it.body() }
            ApiClient.service.getTransactions().let { if (it.isSuccessful) transactions = it.body()?.items ?: emptyList() }
        } catch (_: Exception) {}
        // Read after the try, so the pending card reflects the session even when both requests
        // failed.
        pendingUid = session.getPendingDeposit().first
        loading = false
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(t("user.wallet")) }) },
        bottomBar = { BottomNav("wallet", onTabClick) }
    ) { padding ->
        if (loading) { Box(Modifier.fillMaxSize().padding(padding)) { ListScreenSkeleton() } }
        else Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)) {
                Column(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(gradientStart, gradientEnd))).padding(24.dp)) {
                    Text(t("user.balance_available"), color = surface.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium)
                    // Falls back to 0.0 and USD when no profile has loaded; balance 100.0 in USD
                    // shows as $100.00 USD. The dollar sign is fixed whatever the currency.
                    Text("$${"%.2f".format(profile?.balance ?: 0.0)} ${profile?.currency ?: "USD"}", color = surface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
                }
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = { onCreateDeposit(null) }, modifier = Modifier.fillMaxWidth()) { Text(t("deposit.recharge")) }
            pendingUid?.let { uid ->
                Spacer(Modifier.height(12.dp))
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(t("deposit.payment_in_progress"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = { onCreateDeposit(uid) }) { Text(t("deposit.continue_payment")) }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Text(t("sidebar.transactions"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // A plain forEach inside the scrolling column, so every transaction is composed at
            // once.
            if (transactions.isEmpty()) Text(t("user.no_movements"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            else transactions.forEach { tx ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Uses the transaction type when there is no description. The date
                            // line keeps the first ten characters of created_at, or is blank when
                            // it is null.
                            Text(tx.description ?: tx.transaction_type, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                            Text(tx.created_at?.take(10) ?: "", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall)
                        }
                        // The plus flag forces a sign, so 5.0 shows as +5.00 and -2.5 as -2.50,
                        // followed by the currency.
                        Text("${"%+.2f".format(tx.amount)} ${tx.currency}", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
