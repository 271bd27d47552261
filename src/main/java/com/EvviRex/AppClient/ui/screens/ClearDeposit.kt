/*
 * Clears the stored pending deposit only, with no backend cancel or screen reset.
 */
package com.EvviRex.AppClient.ui.screens

import com.EvviRex.AppClient.data.repository.SessionManager

internal suspend fun clearDeposit(session: SessionManager) {
    session.clearPendingDeposit()
}
