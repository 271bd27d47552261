/*
 * Server error payload carrying a single human-readable detail message.
 */
package com.EvviRex.AppClient.data.model

data class ApiError(val detail: String)
