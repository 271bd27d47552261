/*
 * Defines each navigation destination as a singleton holding its route path; braced segments are
 * placeholders filled with argument values when navigating.
 */
package com.EvviRex.AppClient.ui.navigation

sealed class Route(val path: String) {
    data object Setup         : Route("setup")
    data object Login         : Route("login")
    data object Home          : Route("home")
    data object Services      : Route("services")
    data object Orders        : Route("orders")
    data object Wallet        : Route("wallet")
    data object Profile       : Route("profile")
    /** PlaceOrder route keeps serviceId inside the path parameter. */
    data object PlaceOrder    : Route("place_order/{serviceId}")
    /**
     * Navigating here needs {orderId} replaced by a value, e.g. order/42.
     */
    data object OrderDetail   : Route("order/{orderId}")
    data object Deposit         : Route("deposit")
    data object DepositContinue : Route("deposit_continue/{requestUid}")
}
