/*
 * One page of OrderItem results, with the total, page index, page size and page count.
 */
package com.EvviRex.AppClient.data.model

data class OrderPageResponse(
    val items: List<OrderItem>,
    val total: Int,
    val page: Int,
    val per_page: Int,
    val total_pages: Int
)
