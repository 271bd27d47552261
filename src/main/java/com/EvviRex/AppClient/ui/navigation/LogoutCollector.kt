/*
 * On each emitted logout signal, clears the session and the API token, then opens the login
 * screen.
 */
package com.EvviRex.AppClient.ui.navigation

import androidx.navigation.NavHostController
import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.repository.SessionManager
import kotlinx.coroutines.flow.FlowCollector

private class LogoutCollector(
    private val session: SessionManager,
    private val navController: NavHostController
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        session.clearSession()
        ApiClient.clearToken()
        navController.navigate(Route.Login.path) {
            // Popping up to 0 inclusively empties the back stack, so Back cannot return to earlier
            // screens.
            popUpTo(0) { inclusive = true }
        }
    }
}
