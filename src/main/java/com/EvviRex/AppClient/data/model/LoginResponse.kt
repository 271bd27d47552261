/*
 * Login result with account fields; when omitted, requires_2fa defaults to false and temp_token to
 * null.
 */
package com.EvviRex.AppClient.data.model

data class LoginResponse(
    val token: String,
    val username: String,
    val email: String,
    val balance: Double,
    val currency: String,
    val is_active: Boolean,

    // 2FA challenge fields
    val requires_2fa: Boolean = false,
    val temp_token: String? = null
)
