/*
 * Requests the user profile and site configuration at the same time. Each response body is stored
 * into its state only when that response succeeded, so a failed request leaves the earlier value
 * in place.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState
import com.EvviRex.AppClient.data.model.SiteConfig
import com.EvviRex.AppClient.data.model.UserProfile
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun loadProfileAndConfig(
    profile: MutableState<UserProfile?>,
    config: MutableState<SiteConfig?>,
) = coroutineScope {
    val profileDeferred = async { fetchUserProfile() }
    val configDeferred = async { fetchSiteConfig() }
    val pResp = profileDeferred.await()
    val cResp = configDeferred.await()
    if (pResp.isSuccessful) profile.value = pResp.body()
    if (cResp.isSuccessful) config.value = cResp.body()
}
