/*
 * Submits an order for the given service item with force set to false. It reads the IMEI, quantity
 * and custom field values from Compose state and writes the outcome back into state: a success
 * flag plus the caller's callback with the order id, a stored duplicate warning, an error message,
 * and clearing of the submitting flag.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.EvviRex.AppClient.data.model.DuplicateOrderWarning
import com.EvviRex.AppClient.data.model.ServiceItem
import com.google.gson.Gson

@Suppress("LongParameterList")
internal suspend fun duplicateAwareOrderSubmit(
    item: ServiceItem,
    gson: Gson,
    t: (String) -> String,
    imei: MutableState<String>,
    quantity: MutableIntState,
    customValues: MutableState<Map<String, String>>,
    onSuccess: (Int) -> Unit,
    success: MutableState<Boolean>,
    duplicateWarning: MutableState<DuplicateOrderWarning?>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    // The state values are read once here, so replacing them afterwards does not change what this
    // call submits.
    submitOrder(
        svc = item,
        imei = imei.value,
        qty = quantity.intValue,
        cv = customValues.value,
        force = false,
        gson = gson,
        t = t,
        onSuccess = { orderId ->
            success.value = true
            onSuccess(orderId)
        },
        onDuplicate = { warning -> duplicateWarning.value = warning },
        onError = { msg -> error.value = msg },
        onDone = { submitting.value = false },
    )
}
