/*
 * Order body; snake_case names serialize directly as the JSON keys.
 */
package com.EvviRex.AppClient.data.model

data class CreateOrderRequest(
    val service_id: Int,
    val imei: String? = null,
    val quantity: Int = 1,
    val custom_data: Map<String, String>? = null,
    val force_duplicate: Boolean = false
)
