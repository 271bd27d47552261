/*
 * Clears the session, suspending in the caller's coroutine until it completes.
 */
package com.EvviRex.AppClient.ui.navigation

import com.EvviRex.AppClient.data.repository.SessionManager

private suspend fun clearSessionAction(session: SessionManager) {
    session.clearSession()
}
