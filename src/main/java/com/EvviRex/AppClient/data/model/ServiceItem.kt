/*
 * Holds one service with price, group and quantity limits; only id, name, service_type and price
 * lack defaults.
 */
package com.EvviRex.AppClient.data.model

data class ServiceItem(
    val id: Int,
    val name: String,
    val description: String? = null,
    val service_type: String,
    val price: Double,
    val delivery_time: String? = null,
    val group_name: String? = null,
    val group_id: Int? = null,
    val is_server: Boolean = false,
    val allow_quantity: Boolean = false,
    val min_quantity: Int = 1,
    val max_quantity: Int = 100,
    val imei_config: ImeiConfig? = null,
    val custom_fields: List<CustomField>? = null
)
