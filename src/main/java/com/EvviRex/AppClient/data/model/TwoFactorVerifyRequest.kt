package com.EvviRex.AppClient.data.model

// ── TwoFactor ─────────────────────────────────────────────────────────
data class TwoFactorVerifyRequest(
    val temp_token: String,
    val code: String,
)
