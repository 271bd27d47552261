/*
 * Turns one service's settings into an order form and submits it. An effect keyed on serviceId
 * loads the service. The body then shows an IMEI field unless the service is a server one, a
 * quantity stepper when allowed, and each custom field as option chips or a text box. Confirm
 * checks the inputs in order and launches duplicateAwareOrderSubmit. A duplicate warning opens a
 * dialog whose confirm launches serviceOrderSubmit. submitOrder posts a CreateOrderRequest and
 * routes the response into callbacks. State lives in MutableState objects so these helpers can
 * take them whole.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.ApiError
import com.EvviRex.AppClient.data.model.CreateOrderRequest
import com.EvviRex.AppClient.data.model.DuplicateOrderWarning
import com.EvviRex.AppClient.data.model.ServiceItem
import com.EvviRex.AppClient.ui.components.ListScreenSkeleton
import com.EvviRex.AppClient.ui.i18n.LocalStrings
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun PlaceOrderScreen(serviceId: Int, onBack: () -> Unit, onPlaced: (Int) -> Unit) {
    val t = LocalStrings.current
    val gson = remember { Gson() }
    val service = remember { mutableStateOf<ServiceItem?>(null) }
    val loading = remember { mutableStateOf(true) }
    val imei = remember { mutableStateOf("") }
    val quantity = remember { mutableIntStateOf(1) }
    // Each edit replaces the map with a new one holding the changed entry, so readers see a new
    // value.
    val customValues = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val success = remember { mutableStateOf(false) }
    val duplicateWarning = remember { mutableStateOf<DuplicateOrderWarning?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(serviceId) {
        try {
            val resp = ApiClient.service.getServiceDetail(serviceId)
            // The body is kept only on a successful response, and quantity then starts at
            // min_quantity when quantity is allowed. A failure leaves service null, which shows
            // not-found.
            service.value = resp.body()?.takeIf { resp.isSuccessful }?.also { if (it.allow_quantity) quantity.intValue = it.min_quantity }
        } catch (_: Exception) {}
        // Runs on every path, so the skeleton never stays once the fetch ends.
        loading.value = false
    }

    Scaffold(topBar = { TopAppBar(title = { Text(t("user.place_order")) },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t("common.back")) } }) }
    ) { padding ->
        val svc = service.value
        if (loading.value) Box(Modifier.fillMaxSize().padding(padding)) { ListScreenSkeleton() }
        else if (svc == null) Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text(t("mobile.service_not_found")) }
        else Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val cfg = svc.imei_config
            Text(svc.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Price times quantity behind a literal dollar sign, e.g. 2.5 × 3 reads "$7.50".
            Text("${t("common.price")}: $${"%.2f".format(svc.price * quantity.intValue)}", color = MaterialTheme.colorScheme.primary)
            if (!svc.is_server) {
                // Unless the config allows letters, only digits are kept, and the text is then cut
                // to max_length. With no config or no max it stays whole. E.g. "35-20 9" becomes
                // "35209", and a 16-digit paste with max 15 keeps the first 15.
                OutlinedTextField(value = imei.value, modifier = Modifier.fillMaxWidth(), singleLine = true,
                    onValueChange = { v -> (if (cfg?.is_alphanumeric == true) v else v.filter { it.isDigit() }).let { imei.value = it.take(cfg?.max_length ?: it.length) } },
                    label = { Text(cfg?.custom_name ?: t("mobile.imei_field")) },
                    keyboardOptions = KeyboardOptions(keyboardType = if (cfg?.is_alphanumeric == true) KeyboardType.Text else KeyboardType.Number))
            }
            if (svc.allow_quantity) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(t("user.quantity"), Modifier.weight(1f))
                    // Minus works only above min_quantity and plus only below max_quantity, so the
                    // count stays within those bounds.
                    IconButton(onClick = { quantity.intValue-- }, enabled = quantity.intValue > svc.min_quantity) { Icon(Icons.Default.Remove, "-") }
                    Text("${quantity.intValue}")
                    IconButton(onClick = { quantity.intValue++ }, enabled = quantity.intValue < svc.max_quantity) { Icon(Icons.Default.Add, "+") }
                }
            }
            // A null field list counts as none.
            val fields = svc.custom_fields.orEmpty()
            if (fields.isNotEmpty()) Text(t("mobile.additional_fields"), fontWeight = FontWeight.SemiBold)
            fields.forEach { f ->
                val v = customValues.value[f.name] ?: ""
                // Fields with options show chips. Tapping one selects it, and no tap clears a
                // choice.
                if (!f.options.isNullOrEmpty()) {
                    Text(f.name, style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        f.options.forEach { o -> FilterChip(selected = v == o, onClick = { customValues.value += f.name to o }, label = { Text(o) }) }
                    }
                } else OutlinedTextField(value = v, onValueChange = { customValues.value += f.name to it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(f.name) }, singleLine = true)
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while submitting and once success is set.
            Button(modifier = Modifier.fillMaxWidth(), enabled = !submitting.value && !success.value, onClick = {
                val min = cfg?.min_length ?: 0
                error.value = when {
                    // Checks run in this order and the first failure wins: blank IMEI, IMEI
                    // shorter than min_length, then the first required custom field left blank.
                    // Server services skip both IMEI checks. E.g. min_length 15 with 14 digits
                    // gives the min-length text ending in 15. Null means every check passed.
                    !svc.is_server && imei.value.isBlank() -> t("mobile.enter_imei")
                    !svc.is_server && imei.value.length < min -> "${t("mobile.min_length")}: $min"
                    else -> fields.firstOrNull { it.required && customValues.value[it.name].isNullOrBlank() }?.let { "${t("mobile.field_required")}: ${it.name}" }
                }
                if (error.value == null) {
                    // Set before the launch so the button is disabled at once.
                    submitting.value = true
                    scope.launch(Dispatchers.Main) { duplicateAwareOrderSubmit(svc, gson, t, imei, quantity, customValues, onPlaced, success, duplicateWarning, error, submitting) }
                }
            }) { Text(t("mobile.confirm_order")) }
        }
        // Dismissing or cancelling only clears the warning. Confirming clears it, marks submitting
        // and launches serviceOrderSubmit.
        duplicateWarning.value?.let { w ->
            AlertDialog(onDismissRequest = { duplicateWarning.value = null },
                title = { Text(t("mobile.duplicate_title")) },
                text = { Text("${t("mobile.duplicate_confirm_text")}\n${w.existing_order_ref}") },
                confirmButton = { TextButton(onClick = {
                    duplicateWarning.value = null; submitting.value = true
                    scope.launch(Dispatchers.Main) { serviceOrderSubmit(gson, t, service, imei, quantity, customValues, onPlaced, success, error, submitting) }
                }) { Text(t("mobile.duplicate_confirm_btn")) } },
                dismissButton = { TextButton(onClick = { duplicateWarning.value = null }) { Text(t("common.cancel")) } })
        }
    }
}

/** Posts the order; exactly one of onSuccess / onDuplicate / onError runs, then onDone. */
@Suppress("LongParameterList")
internal suspend fun submitOrder(
    svc: ServiceItem, imei: String, qty: Int, cv: Map<String, String>, force: Boolean, gson: Gson, t: (String) -> String,
    onSuccess: (Int) -> Unit, onDuplicate: (DuplicateOrderWarning) -> Unit, onError: (String) -> Unit, onDone: () -> Unit,
) {
    // Any exception thrown inside the try ends in the connection-failed message.
    try {
        // A blank IMEI is sent as null, and so is an empty map; force is passed through as given.
        val resp = ApiClient.service.createOrder(CreateOrderRequest(svc.id, imei.ifBlank { null }, qty, cv.ifEmpty { null }, force))
        val body = resp.body()
        when {
            // Success needs both a 2xx code and a body, and the new order's id goes to onSuccess.
            resp.isSuccessful && body != null -> onSuccess(body.id)
            // A 409 carries a duplicate warning in the error body, parsed into
            // DuplicateOrderWarning.
            resp.code() == 409 -> onDuplicate(gson.fromJson(resp.errorBody()?.string(), DuplicateOrderWarning::class.java))
            // A 402 maps to the insufficient-balance text. Any other status uses detail from the
            // parsed ApiError, or the generic order error when parsing throws or detail is null.
            resp.code() == 402 -> onError(t("user.insufficient_balance"))
            else -> onError(runCatching { gson.fromJson(resp.errorBody()?.string(), ApiError::class.java)?.detail }.getOrNull() ?: t("mobile.order_error"))
        }
    } catch (_: Exception) {
        onError(t("mobile.connection_failed"))
    } finally {
        // onDone runs after every path, exceptions included.
        onDone()
    }
}
