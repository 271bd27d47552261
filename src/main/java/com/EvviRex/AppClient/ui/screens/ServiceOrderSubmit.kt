/*
 * Submits the currently selected service with force set to true, taking the IMEI, quantity and
 * custom values from state. It marks success and notifies the caller with the order id, records
 * any error message and clears the submitting flag. Duplicate warnings are ignored.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.EvviRex.AppClient.data.model.ServiceItem
import com.google.gson.Gson

@Suppress("LongParameterList")
internal suspend fun serviceOrderSubmit(
    gson: Gson,
    t: (String) -> String,
    service: MutableState<ServiceItem?>,
    imei: MutableState<String>,
    quantity: MutableIntState,
    customValues: MutableState<Map<String, String>>,
    onSuccess: (Int) -> Unit,
    success: MutableState<Boolean>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // With no service selected, nothing is sent and the submitting flag is left unchanged.
    val svc = service.value ?: return
    submitOrder(
        svc = svc,
        imei = imei.value,
        qty = quantity.intValue,
        cv = customValues.value,
        force = true,
        gson = gson,
        t = t,
        onSuccess = { orderId ->
            success.value = true
            onSuccess(orderId)
        },
        onDuplicate = {},
        onError = { msg -> error.value = msg },
        onDone = { submitting.value = false },
    )
}
