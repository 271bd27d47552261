/*
 * Holds one page of TransactionItem entries with totals and paging counts.
 */
package com.EvviRex.AppClient.data.model

data class TransactionPageResponse(
    val items: List<TransactionItem>,
    val total: Int,
    val page: Int,
    val per_page: Int,
    val total_pages: Int
)
