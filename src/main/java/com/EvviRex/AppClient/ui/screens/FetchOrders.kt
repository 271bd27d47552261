/*
 * Fetches one page of orders with five per page and returns the raw Retrofit response unchecked.
 */
package com.EvviRex.AppClient.ui.screens

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.OrderPageResponse

import retrofit2.Response

private suspend fun fetchOrders(): Response<OrderPageResponse> {
    return ApiClient.service.getOrders(perPage = 5)
}
