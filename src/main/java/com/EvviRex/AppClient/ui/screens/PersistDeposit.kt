/*
 * Saves the pending deposit under its request uid, with the whole response serialized to JSON by
 * Gson.
 */
package com.EvviRex.AppClient.ui.screens

import com.EvviRex.AppClient.data.model.DepositInitResponse
import com.EvviRex.AppClient.data.repository.SessionManager
import com.google.gson.Gson

internal suspend fun persistDeposit(
    session: SessionManager,
    response: DepositInitResponse,
    gson: Gson
) {
    session.savePendingDeposit(
        response.request_uid,
        gson.toJson(response)
    )
}
