/*
 * Launches session clearing on an IO coroutine tied to no lifecycle and returns without waiting.
 */
package com.EvviRex.AppClient.ui.navigation

import com.EvviRex.AppClient.data.repository.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun clearSessionFromRoute(session: SessionManager) {
    CoroutineScope(Dispatchers.IO).launch { session.clearSession() }
}
