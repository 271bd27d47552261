/*
 * Runs one deposit from either end: it resumes a deposit saved in session and watches its status,
 * or it lets the user pick a gateway and an amount to start one. A first effect decides which: it
 * parses the saved deposit into initResponse and turns polling on, and it fetches gateways only
 * when nothing was resumed. A second effect, keyed on polling, asks for the status every four
 * seconds until a terminal status arrives or polling goes false. The body shows, in this order of
 * precedence, a skeleton, the running deposit, a no-gateways note or the picker.
 */
package com.EvviRex.AppClient.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.model.GatewayItem
import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.components.ListScreenSkeleton
import com.EvviRex.AppClient.ui.i18n.LocalStrings
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * continuingRequestUid is only tested for null here: the deposit that resumes is the one stored in
 * session, read by the first effect. onDeleted runs after the cancel button's work.
 */
@Composable
fun DepositScreen(session: SessionManager, continuingRequestUid: String?, onBack: () -> Unit, onDeleted: () -> Unit) {
    val t = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    var gateways by remember { mutableStateOf<List<GatewayItem>>(emptyList()) }
    var selected by remember { mutableStateOf<GatewayItem?>(null) }
    var amount by remember { mutableStateOf("") }
    var amountInvalid by remember { mutableStateOf(false) }
    var finalStatus by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // These four stay MutableState objects rather than delegated vars, because they are passed
    // whole to initiateDeposit and cancelAndClearDeposit.
    val initResponse = remember { mutableStateOf<DepositInitResponse?>(null) }
    val polling = remember { mutableStateOf(false) }
    val initiateError = remember { mutableStateOf<String?>(null) }
    val initiateLoading = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Resuming needs both a non-null uid argument and a stored value. If session holds
        // nothing, initResponse stays null and the screen falls through to a new deposit.
        if (continuingRequestUid != null) session.getPendingDeposit().second?.let {
            initResponse.value = gson.fromJson(it, DepositInitResponse::class.java); polling.value = true
        }
        // Gateways load only when nothing was resumed. A failed response or an exception leaves
        // the list empty, which shows the no-gateways note.
        if (initResponse.value == null) try {
            ApiClient.service.getGateways().let { if (it.isSuccessful) gateways = it.body() ?: emptyList() }
        } catch (_: Exception) {}
        // Reached on every path, so the skeleton never outlives the first effect.
        loading = false
    }
    // Restarts whenever polling flips, so a cancel (polling false) stops the loop.
    LaunchedEffect(polling.value) {
        // With no response there is no uid to poll. This also ends the run made at first
        // composition, before the first effect has resumed anything.
        val uid = initResponse.value?.request_uid ?: return@LaunchedEffect
        while (polling.value) {
            try {
                // body() is null on an error response. A null status is not terminal, so the loop
                // waits and asks again.
                val st = ApiClient.service.getDepositStatus(uid).body()
                // Setting polling false ends this loop and also restarts the effect, which then
                // skips the while. finalStatus switches the title: "completed" gives the success
                // text, and any other value gives the failure text.
                if (st?.is_terminal == true) { clearDeposit(session); finalStatus = st.status; polling.value = false }
            } catch (_: Exception) {}
            // Four seconds between polls. A thrown error is swallowed, so a network failure costs
            // one round, not the loop.
            delay(4000)
        }
    }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text(t("deposit.recharge")) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("common.back")) } }
        ) }
    ) { padding ->
        val r = initResponse.value
        if (loading) { Box(Modifier.fillMaxSize().padding(padding)) { ListScreenSkeleton() } }
        else Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (r != null) {
                Text(t(when (finalStatus) { null -> "deposit.processing_payment"; "completed" -> "deposit.payment_completed"; else -> "deposit.payment_failed" }), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // Shown with two decimals, e.g. amount_requested 25.5 with currency USD reads
                // "25.50 USD".
                Text("${"%.2f".format(r.amount_requested)} ${r.currency_requested}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(16.dp))
                // A payment link gets a button that opens it with ACTION_VIEW. A slug containing
                // "binance" in any case adds an instruction and changes the label, and a null slug
                // counts as not Binance.
                r.payment_url?.let { url ->
                    val binance = r.gateway_slug?.contains("binance", ignoreCase = true) == true
                    if (binance) Text(t("deposit.binance_pay_instruction"))
                    Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }, modifier = Modifier.fillMaxWidth()) {
                        Text(t(if (binance) "deposit.open_in_binance" else "deposit.open_browser"))
                    }
                }
                r.provider_metadata?.let { meta ->
                    Text(t("deposit.crypto_instructions"))
                    // Only address, network and note are shown, in that order. Missing keys are
                    // skipped, and each present value appears through toString with its own copy
                    // button. Label keys are built from the name, e.g. deposit.network.
                    listOf("address", "network", "note").forEach { k -> meta[k]?.toString()?.let { v ->
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) { Text(t("deposit.$k"), style = MaterialTheme.typography.bodySmall); Text(v, fontWeight = FontWeight.Medium) }
                                IconButton(onClick = { copyToClipboard(context, v) }) { Icon(Icons.Default.ContentCopy, t("common.copy")) }
                            }
                        }
                    } }
                }
                // On Main: onDeleted navigates, and the cancel call may resume elsewhere.
                if (polling.value) OutlinedButton(onClick = { scope.launch(Dispatchers.Main) { cancelAndClearDeposit(session, initResponse, polling); onDeleted() } }, modifier = Modifier.fillMaxWidth()) {
                    // This button exists only while polling, so it vanishes once a terminal status
                    // arrives.
                    Text(t("deposit.cancel_deposit"))
                }
            } else if (gateways.isEmpty()) Text(t("deposit.no_gateways"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            else {
                Text(t("deposit.select_gateway"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // Picking a gateway clears the invalid mark, since the bounds that judged the
                // amount change with it.
                gateways.forEach { g -> FilterChip(selected = selected == g, onClick = { selected = g; amountInvalid = false }, label = { Text(g.display_name) }) }
                selected?.let { g ->
                    val hint = t("deposit.amount_hint").format("%.2f".format(g.min_amount), "%.2f".format(g.max_amount))
                    // The hint fills the two placeholders of deposit.amount_hint with the bounds
                    // to two decimals, e.g. 5 and 500 give 5.00 and 500.00. Editing the amount
                    // clears the error mark.
                    OutlinedTextField(value = amount, onValueChange = { amount = it; amountInvalid = false },
                        modifier = Modifier.fillMaxWidth(), label = { Text(t("deposit.amount")) },
                        supportingText = { Text(hint) }, isError = amountInvalid, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    initiateError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Spacer(Modifier.height(12.dp))
                    // The amount must parse as a number and lie within the gateway's bounds, both
                    // ends included. With 5 to 500, "5" passes while "4.99", "" and "abc" mark the
                    // field. initiateLoading turns true before the launch, which disables the
                    // button against a second tap.
                    Button(onClick = {
                        val a = amount.toDoubleOrNull()
                        if (a == null || a < g.min_amount || a > g.max_amount) amountInvalid = true
                        else { initiateLoading.value = true; scope.launch { initiateDeposit(g, a, scope, initResponse, polling, session, gson, initiateError, initiateLoading) } }
                    }, enabled = !initiateLoading.value, modifier = Modifier.fillMaxWidth()) { Text(t("deposit.pay")) }
                }
            }
        }
    }
}
