/*
 * One order record; omitted fields default to quantity 1, currency USD, type order and an empty
 * lines list.
 */
package com.EvviRex.AppClient.data.model

data class OrderItem(
    val id: Int,
    val reference_id: String,
    val service_name: String,
    val service_type: String,
    val imei: String? = null,
    val quantity: Int = 1,
    val price: Double,
    val currency: String = "USD",
    val status: String,
    val code: String? = null,
    val comments: String? = null,
    val created_at: String? = null,
    val completed_at: String? = null,
    val type: String = "order",
    val lines: List<Any> = emptyList()
) {
    /**
     * The zero-argument form gives id 0, empty strings and price 0.0.
     */
    constructor() : this(0, "", "", "", price = 0.0, status = "")
}
