package com.EvviRex.AppClient.data.model

// ─── Deposit Requests & Responses ──────────────

data class DepositInitRequest(
    val gateway_id: Int,
    val amount: Double,
    /** Payment method chosen for the gateway, if any. */
    val payment_method: String? = null,
    /** Network for the payment method, if any. */
    val network: String? = null
)
