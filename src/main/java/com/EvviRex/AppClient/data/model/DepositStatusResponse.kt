package com.EvviRex.AppClient.data.model

/**
 * Polling response for a deposit request.
 *
 * `amount_credited` stays null until the balance has been credited.
 */
data class DepositStatusResponse(
    val status: String,
    val status_display: String,
    val amount_requested: Double,
    val currency_requested: String? = null,
    /** Populated once the balance has been credited. Null until then. */
    val amount_credited: Double? = null,
    val completed_at: String? = null,
    /** True when the request has reached a terminal state — polling can stop. */
    val is_terminal: Boolean
)
