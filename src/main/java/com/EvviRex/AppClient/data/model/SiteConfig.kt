/*
 * Holds site settings; all fields default, currency to USD, others empty.
 */
package com.EvviRex.AppClient.data.model

data class SiteConfig(
    val site_name: String = "",
    val logo_url: String = "",
    val support_email: String = "",
    val support_telegram: String = "",
    val currency: String = "USD"
)
