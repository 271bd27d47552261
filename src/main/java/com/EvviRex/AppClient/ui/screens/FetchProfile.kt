/*
 * Fetches the user profile and returns the raw Retrofit response for callers to check.
 */
package com.EvviRex.AppClient.ui.screens

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.UserProfile

import retrofit2.Response

private suspend fun fetchProfile(): Response<UserProfile> {
    return ApiClient.service.getProfile()
}
