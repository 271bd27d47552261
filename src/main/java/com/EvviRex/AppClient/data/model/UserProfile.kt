package com.EvviRex.AppClient.data.model

// ── UserProfile ───────────────────────────────────────────────────────
data class UserProfile(
    val id: Int,
    val username: String,
    val email: String,
    val full_name: String? = null,
    val phone: String? = null,
    val balance: Double,
    val currency: String,
    val language: String? = null,
    val timezone: String? = null,
    val is_active: Boolean,
)
