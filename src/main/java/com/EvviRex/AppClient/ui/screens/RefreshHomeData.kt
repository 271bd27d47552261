/*
 * Reloads profile and recent orders through loadHomeData, then clears the refreshing flag.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.model.OrderItem
import com.EvviRex.AppClient.data.model.UserProfile

private suspend fun refreshHomeData(
    profile: MutableState<UserProfile?>,
    recentOrders: MutableState<List<OrderItem>>,
    isRefreshing: MutableState<Boolean>
) {
    loadHomeData(profile, recentOrders)
    // Cleared only after loading returns, so if loadHomeData throws, the flag stays true.
    isRefreshing.value = false
}
