/*
 * Account balance amount paired with its currency code.
 */
package com.EvviRex.AppClient.data.model

data class BalanceResponse(val balance: Double, val currency: String)
