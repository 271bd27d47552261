/*
 * Holds one transaction record; only currency, description and created_at have defaults.
 */
package com.EvviRex.AppClient.data.model

data class TransactionItem(
    val id: Int,
    val amount: Double,
    val currency: String = "USD",
    val balance_after: Double,
    val transaction_type: String,
    val description: String? = null,
    val created_at: String? = null
)
