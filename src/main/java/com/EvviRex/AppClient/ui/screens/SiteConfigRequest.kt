/*
 * Requests the site configuration through the shared API client and returns the raw Retrofit
 * response.
 */
package com.EvviRex.AppClient.ui.screens

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.SiteConfig
import retrofit2.Response

internal suspend fun fetchSiteConfig(): Response<SiteConfig> = ApiClient.service.getConfig()
