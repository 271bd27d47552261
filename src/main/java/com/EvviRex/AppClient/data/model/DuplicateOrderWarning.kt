package com.EvviRex.AppClient.data.model

/**
 * Warning that an order like the new one already exists; identifies
 * the existing order by id, reference and status.
 */
data class DuplicateOrderWarning(
    val duplicate_detected: Boolean = true,
    val message: String,
    val existing_order_id: Int,
    val existing_order_ref: String,
    /** Current status of the existing order. */
    val existing_order_status: String
)
