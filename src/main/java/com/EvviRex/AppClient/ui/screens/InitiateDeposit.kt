/*
 * Starts a deposit for a gateway and amount. On a successful reply with a body, it stores the
 * response, turns polling on and saves the pending deposit in a separate coroutine. Failures are
 * written to initiateError, and the loading flag is cleared at the end.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.DepositInitRequest
import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.model.GatewayItem
import com.EvviRex.AppClient.data.repository.SessionManager
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun initiateDeposit(
    gw: GatewayItem,
    amount: Double,
    scope: CoroutineScope,
    initResponse: MutableState<DepositInitResponse?>,
    polling: MutableState<Boolean>,
    session: SessionManager,
    gson: Gson,
    initiateError: MutableState<String?>,
    initiateLoading: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.service.initiateDeposit(
            DepositInitRequest(gw.id, amount)
        )
        if (resp.isSuccessful) {
            val body = resp.body()
            if (body != null) {
                initResponse.value = body
                polling.value = true
                // Persisting runs in a coroutine on scope, so this function does not wait for the
                // session write.
                scope.launch {
                    persistDeposit(session, body, gson)
                }
            }
        } else {
            // Error text is cut to 200 characters, with "Error" used when there is no error body.
            initiateError.value = resp.errorBody()?.string()?.take(200) ?: "Error"
        }
    } catch (e: Exception) {
        initiateError.value = e.message ?: "Error"
    }
    initiateLoading.value = false
}
