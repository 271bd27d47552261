/*
 * Fetches one order by id and shows its fields as label-value rows, with the window marked secure
 * while the screen is shown. A keyed effect loads the order. Until it ends a spinner shows, and
 * afterwards a missing order shows a not-found note instead. IMEI, result code and comments get
 * rows only when present.
 */
package com.EvviRex.AppClient.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.OrderItem
import com.EvviRex.AppClient.ui.i18n.LocalStrings

@Composable
fun OrderDetailScreen(orderId: Int, onBack: () -> Unit) {
    val t = LocalStrings.current
    val context = LocalContext.current
    // Null when the context is not an Activity, and then the secure flag is skipped.
    val window = (context as? Activity)?.window
    var order by remember { mutableStateOf<OrderItem?>(null) }
    var failed by remember { mutableStateOf(false) }

    // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays. The
    // effect returns WindowFlagDisposable(window), whose dispose runs when the screen leaves
    // composition.
    DisposableEffect(Unit) { window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE); WindowFlagDisposable(window) }
    // Keyed on orderId, so a new id fetches again.
    LaunchedEffect(orderId) {
        try { val resp = ApiClient.service.getOrderDetail(orderId); if (resp.isSuccessful) order = resp.body() } catch (_: Exception) {}
        // Any failure leaves order null and sets failed, whether it is a non-success code, a null
        // body or an exception.
        failed = order == null
    }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text(t("user.order_detail")) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("common.back")) } }
        ) }
    ) { padding ->
        val o = order
        if (o == null) Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // failed tells a finished fetch from one still running.
            if (failed) Text(t("mobile.order_not_found")) else CircularProgressIndicator()
        }
        else Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            DetailRow(t("common.reference")) { Text(o.reference_id, fontWeight = FontWeight.SemiBold) }
            DetailRow(t("user.service")) { Text(o.service_name) }
            DetailRow(t("common.type")) { Text(o.service_type) }
            o.imei?.let { DetailRow(t("user.imei")) { Text(it) } }
            DetailRow(t("user.quantity")) { Text(o.quantity.toString()) }
            // E.g. price 12.5 in EUR reads "12.50 EUR".
            DetailRow(t("common.price")) { Text("${"%.2f".format(o.price)} ${o.currency}") }
            DetailRow(t("common.status")) { StatusChip(o.status) }
            DetailRow(t("common.date")) { Text(o.created_at.orEmpty()) }
            // The weight gives the code the spare width and keeps the copy button at the row's
            // end.
            o.code?.let { code -> DetailRow(t("mobile.result")) { Text(code, Modifier.weight(1f)); TextButton(onClick = { CopyToClipboardRef(context)(code) }) { Text(t("common.copy")) } } }
            o.comments?.let { DetailRow(t("common.comments")) { Text(it) } }
        }
    }
}

@Composable
private fun DetailRow(label: String, value: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 110 dp label column lines up the values of all rows.
        Text(label, Modifier.width(110.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        value()
    }
}
