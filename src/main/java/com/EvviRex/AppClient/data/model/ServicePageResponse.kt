/*
 * Holds one page of ServiceItem entries with totals and paging counts.
 */
package com.EvviRex.AppClient.data.model

data class ServicePageResponse(
    val items: List<ServiceItem>,
    val total: Int,
    val page: Int,
    val per_page: Int,
    val total_pages: Int
)
