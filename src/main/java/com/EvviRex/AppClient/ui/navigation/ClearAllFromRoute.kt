/*
 * Clears all session data on a new IO coroutine and returns at once, before clearing finishes.
 */
package com.EvviRex.AppClient.ui.navigation

import com.EvviRex.AppClient.data.repository.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun clearAllFromRoute(session: SessionManager) {
    CoroutineScope(Dispatchers.IO).launch { session.clearAll() }
}
