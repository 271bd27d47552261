/*
 * Finishes a login that performLogin paused for a second factor by posting the stored temporary
 * token with the entered code. On success it installs the token, persists it only when rememberMe
 * is set, and hides the prompt before calling onLogin. On failure show2fa stays up for a retry,
 * and twoFaLoading is always reset.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.TwoFactorVerifyRequest
import com.EvviRex.AppClient.data.repository.SessionManager

internal suspend fun verifyTwoFactor(
    session: SessionManager,
    onLogin: () -> Unit,
    t: (String) -> String,
    tempToken: MutableState<String>,
    twoFaCode: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    show2fa: MutableState<Boolean>,
    twoFaError: MutableState<String>,
    twoFaLoading: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.service.verify2fa(TwoFactorVerifyRequest(tempToken.value, twoFaCode.value))
        if (resp.isSuccessful && resp.body() != null) {
            val loginResp = resp.body()!!
            ApiClient.setToken(loginResp.token)
            if (rememberMe.value) {
                session.saveSession(loginResp.token, loginResp.username)
            }
            show2fa.value = false
            onLogin()
        } else {
            // A 401 means a wrong code and a 429 means too many attempts. For example, 503 shows
            // as server_error plus " (503)".
            twoFaError.value = when (resp.code()) {
                401 -> t("mobile.2fa_invalid_code")
                429 -> t("mobile.2fa_too_many_attempts")
                else -> t("mobile.server_error") + " (${resp.code()})"
            }
        }
    } catch (e: Exception) {
        twoFaError.value = t("mobile.connection_failed")
    } finally {
        twoFaLoading.value = false
    }
}
