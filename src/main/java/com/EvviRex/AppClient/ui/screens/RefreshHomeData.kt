package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.model.OrderItem
import com.EvviRex.AppClient.data.model.UserProfile

private suspend fun refreshHomeData(
    profileDelegate: MutableState<UserProfile?>,
    recentOrdersDelegate: MutableState<List<OrderItem>>,
    isRefreshingDelegate: MutableState<Boolean>
) {
    loadHomeData(profileDelegate, recentOrdersDelegate)
    // This is cleared only after loadHomeData returns; if it throws, the refreshing flag stays
    // true.
    isRefreshingDelegate.value = false
}
