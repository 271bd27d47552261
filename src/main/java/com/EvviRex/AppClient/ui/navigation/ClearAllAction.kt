/*
 * Clears all session-manager data, suspending in the caller's coroutine until done.
 */
package com.EvviRex.AppClient.ui.navigation

import com.EvviRex.AppClient.data.repository.SessionManager

private suspend fun clearAllAction(session: SessionManager) {
    session.clearAll()
}
