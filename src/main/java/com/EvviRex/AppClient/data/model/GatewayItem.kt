/*
 * Holds one payment gateway's identifiers, provider type, min and max amounts, and optional icon.
 */
package com.EvviRex.AppClient.data.model

data class GatewayItem(
    val id: Int,
    val name: String,
    val display_name: String,
    val slug: String,
    val provider_type: String,
    val min_amount: Double,
    val max_amount: Double,
    val display_icon: String? = null
)
