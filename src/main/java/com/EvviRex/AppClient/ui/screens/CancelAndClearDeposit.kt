/*
 * Cancels the pending deposit on the backend when a request uid is known, then clears the stored
 * pending deposit and resets the screen state.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.repository.SessionManager

internal suspend fun cancelAndClearDeposit(
    session: SessionManager,
    initResponse: MutableState<DepositInitResponse?>,
    polling: MutableState<Boolean>
) {
    val uid = initResponse.value?.request_uid
    if (uid != null) {
        try {
            ApiClient.service.cancelDeposit(uid)
        } catch (_: Exception) {
            // Si el backend no responde, igual limpiamos localmente.
        }
    }
    // Local cleanup runs whether uid was null or the cancel call threw.
    session.clearPendingDeposit()
    initResponse.value = null
    polling.value = false
}
