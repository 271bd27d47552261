package com.EvviRex.AppClient.data.model

/**
 * Returned after starting a deposit; request_uid identifies the request for later status polling,
 * and payment_url is null for gateways that give no redirect.
 */
data class DepositInitResponse(
    val request_uid: String,
    /** Set for redirect-based gateways; absent otherwise. */
    val payment_url: String? = null,
    val amount_requested: Double,
    val currency_requested: String,
    /**
     * Provider-specific instructions forwarded from the backend.
     * Keys vary by gateway.
     */
    val provider_metadata: Map<String, Any>? = null,
    val gateway_slug: String? = null,
    val status: String
)
