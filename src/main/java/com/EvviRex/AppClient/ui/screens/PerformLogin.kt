/*
 * Sends the username and password to the login endpoint and writes the result into the caller's
 * Compose state holders. If the server asks for a second factor, it stores the temporary token and
 * raises show2fa so that verifyTwoFactor can finish the login. Otherwise it installs the token on
 * ApiClient and runs onLogin. Failures become translated messages in error, and loading is reset
 * whatever happens.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.LoginRequest
import com.EvviRex.AppClient.data.repository.SessionManager

internal suspend fun performLogin(
    session: SessionManager,
    onLogin: () -> Unit,
    t: (String) -> String,
    username: MutableState<String>,
    password: MutableState<String>,
    tempToken: MutableState<String>,
    twoFaCode: MutableState<String>,
    twoFaError: MutableState<String>,
    show2fa: MutableState<Boolean>,
    rememberMe: MutableState<Boolean>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    try {
        val resp = ApiClient.service.login(LoginRequest(username.value, password.value))
        if (resp.isSuccessful && resp.body() != null) {
            val body = resp.body()!!
            // Both conditions must hold. If requires_2fa is set but temp_token is empty, control
            // falls through to the direct-login branch.
            if (body.requires_2fa && !body.temp_token.isNullOrEmpty()) {
                tempToken.value = body.temp_token
                // Clears the code and error left from an earlier challenge so the new prompt
                // starts empty.
                twoFaCode.value = ""
                twoFaError.value = ""
                show2fa.value = true
            } else {
                ApiClient.setToken(body.token)
                if (rememberMe.value) {
                    session.saveSession(body.token, body.username)
                }
                onLogin()
            }
        } else {
            // Any other status is shown with its code, for example 500 becomes the server_error
            // text followed by " (500)".
            error.value = when (resp.code()) {
                401 -> t("auth.error_credentials")
                403 -> t("mobile.account_disabled")
                else -> t("mobile.server_error") + " (${resp.code()})"
            }
        }
    } catch (e: Exception) {
        // Any exception thrown while calling or reading the response gets this one message.
        error.value = t("mobile.connection_failed")
    } finally {
        loading.value = false
    }
}
