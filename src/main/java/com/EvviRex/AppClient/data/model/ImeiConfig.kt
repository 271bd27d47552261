/*
 * Carries an optional name and optional length limits, all null when absent, plus an alphanumeric
 * flag that defaults to false.
 */
package com.EvviRex.AppClient.data.model

data class ImeiConfig(
    val custom_name: String? = null,
    val min_length: Int? = null,
    val max_length: Int? = null,
    val is_alphanumeric: Boolean = false
)
