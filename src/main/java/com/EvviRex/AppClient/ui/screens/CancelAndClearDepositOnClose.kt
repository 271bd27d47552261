/*
 * Close-time entry point that passes its arguments straight to cancelAndClearDeposit, so closing
 * cancels on the backend and clears local state.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.runtime.MutableState

import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.repository.SessionManager

internal suspend fun cancelAndClearDepositOnClose(
    session: SessionManager,
    initResponse: MutableState<DepositInitResponse?>,
    polling: MutableState<Boolean>
) {
    cancelAndClearDeposit(session, initResponse, polling)
}
