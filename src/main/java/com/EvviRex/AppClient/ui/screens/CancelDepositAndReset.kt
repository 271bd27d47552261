/*
 * Cancels a pending deposit by asking the server to cancel it when a request uid is known, then
 * clears the session's stored deposit and resets both state holders so polling stops.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.repository.SessionManager

private suspend fun cancelDepositAndReset(
    session: SessionManager,
    initResponse: MutableState<DepositInitResponse?>,
    polling: MutableState<Boolean>
) {
    initResponse.value?.request_uid?.let { uid ->
        try {
            ApiClient.service.cancelDeposit(uid)
        } catch (e: Exception) {
            // A failed server-side cancel is ignored; the local pending deposit is cleared regardless
        }
    }
    // Runs even when initResponse is null or the cancel call throws.
    session.clearPendingDeposit()
    initResponse.value = null
    polling.value = false
}
