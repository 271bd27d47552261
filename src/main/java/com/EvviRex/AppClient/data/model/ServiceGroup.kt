/*
 * A named service group with a service type and a description that is null by default.
 */
package com.EvviRex.AppClient.data.model

data class ServiceGroup(
    val id: Int,
    val name: String,
    val service_type: String,
    val description: String? = null
)
