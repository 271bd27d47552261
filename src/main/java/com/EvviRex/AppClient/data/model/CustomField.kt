/*
 * Input field description, defaulting to a required plain text field.
 */
package com.EvviRex.AppClient.data.model

data class CustomField(
    val name: String,
    val field_type: String = "text",
    val description: String? = null,
    val options: List<String>? = null,
    val required: Boolean = true
)
