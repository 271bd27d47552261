/*
 * Builds the app's navigation graph and decides where the user starts. On first composition it
 * reads the stored server URL and token, then picks Setup, Login or Home as the start route, and
 * it shows nothing until that choice is made. After that, a collector turns each unauthorized
 * event from ApiClient into a session wipe and a reset to Login. Tab screens share one set of
 * horizontal transitions and switch through navigateTab, while detail and form screens share
 * vertical ones and are pushed on top. A counter held here is bumped when a deposit is deleted and
 * passed to the wallet screen so it reloads.
 */
package com.EvviRex.AppClient.ui.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.repository.LocaleManager
import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.screens.DepositScreen
import com.EvviRex.AppClient.ui.screens.HomeScreen
import com.EvviRex.AppClient.ui.screens.LoginScreen
import com.EvviRex.AppClient.ui.screens.OrderDetailScreen
import com.EvviRex.AppClient.ui.screens.OrdersScreen
import com.EvviRex.AppClient.ui.screens.PlaceOrderScreen
import com.EvviRex.AppClient.ui.screens.ProfileScreen
import com.EvviRex.AppClient.ui.screens.ServicesScreen
import com.EvviRex.AppClient.ui.screens.SetupScreen
import com.EvviRex.AppClient.ui.screens.WalletScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Cross-fade + leve deslize lateral nas tabs. Navegando pra frente, o novo
// conteúdo vem da direita; ao voltar, vem da esquerda.
private val tabEnter: EnterTransition =
    fadeIn(animationSpec = tween(300)) + slideInHorizontally(
        animationSpec = tween(300),
        initialOffsetX = { w -> w / 5 },
    )
/**
 * The forward pair moves in opposite directions: the new tab starts a fifth of the width to the
 * right and the old one leaves a fifth to the left. On a 1000 px wide screen that is +200 px in
 * and -200 px out. Exits take 250 ms and enters take 300 ms.
 */
private val tabExit: ExitTransition =
    fadeOut(animationSpec = tween(250)) + slideOutHorizontally(
        animationSpec = tween(250),
        targetOffsetX = { w -> -w / 5 },
    )
/**
 * The pop pair mirrors the forward pair: on Back, the returning tab comes from the left and the
 * leaving one slides right.
 */
private val tabPopEnter: EnterTransition =
    fadeIn(animationSpec = tween(300)) + slideInHorizontally(
        animationSpec = tween(300),
        initialOffsetX = { w -> -w / 5 },
    )
private val tabPopExit: ExitTransition =
    fadeOut(animationSpec = tween(250)) + slideOutHorizontally(
        animationSpec = tween(250),
        targetOffsetX = { w -> w / 5 },
    )

// Detalhes (pedido, novo pedido, depósito) entram subindo a partir de baixo.
// Pop reverte: saem descendo.
private val detailEnter: EnterTransition =
    fadeIn(animationSpec = tween(300)) + slideInVertically(
        animationSpec = tween(300),
        initialOffsetY = { h -> h / 4 },
    )
/**
 * The screen under a detail only fades, so the detail reads as a layer sliding over it rather than
 * both screens moving.
 */
private val detailExit: ExitTransition =
    fadeOut(animationSpec = tween(250))
private val detailPopEnter: EnterTransition =
    fadeIn(animationSpec = tween(250))
/**
 * A detail being popped slides down by a quarter of its height while fading. On an 800 px tall
 * screen it ends 200 px lower, reversing detailEnter.
 */
private val detailPopExit: ExitTransition =
    fadeOut(animationSpec = tween(250)) + slideOutVertically(
        animationSpec = tween(250),
        targetOffsetY = { h -> h / 4 },
    )

/**
 * Root composable of the app. session supplies the stored URL and token and the clear operations.
 * localeManager and onStringsUpdated go to SetupScreen directly, and they also go to applyLocale
 * through changeLanguage.
 */
@Composable
fun AppNavigation(
    session: SessionManager,
    localeManager: LocaleManager,
    /** Chamado com o código do idioma e os strings recém-baixados quando o
     *  idioma muda. Default no-op. */
    onStringsUpdated: (code: String, strings: Map<String, String>) -> Unit = { _, _ -> },
) {
    // Every navigate and popBackStack call below goes through this single remembered controller,
    // so the back stack survives recomposition.
    val navController = rememberNavController()
    // Work launched here, such as session clears and locale changes, is tied to this composable
    // and is cancelled if AppNavigation leaves composition.
    val scope = rememberCoroutineScope()
    // Tick pra forçar a Carteira a re-buscar dados ao voltar do Depósito.
    val walletRefreshTrigger = remember { mutableIntStateOf(0) }

    // Aplica o idioma escolhido em background.
    val changeLanguage: (String) -> Unit = { code ->
        scope.launch { applyLocale(localeManager, code, onStringsUpdated) }
    }

    // startDest = null até avaliar a sessão. Só entra numa rota quando já sei
    // pra onde vou — evita renderizar uma tela e pular pra outra.
    var startDest by remember { mutableStateOf<String?>(null) }
    // The Unit key makes this effect run once. It reads only the first value of each flow, so
    // later changes to the stored URL or token do not move the start route.
    LaunchedEffect(Unit) {
        val url = session.serverUrl.first()
        val token = session.token.first()
        startDest = when {
            // The URL is checked first, so a blank URL sends the user to Setup even when a token
            // is stored. For example, url "" with token "abc" goes to Setup.
            url.isBlank() -> Route.Setup.path
            token.isBlank() -> Route.Login.path
            else -> {
                // The client is configured before startDest is assigned, so Home's first API calls
                // already use the stored server and token.
                ApiClient.setBaseUrl(url)
                ApiClient.setToken(token)
                Route.Home.path
            }
        }
    }

    // While startDest is null, composition stops here: no 401 collector and no NavHost. Assigning
    // startDest in the effect above triggers the recomposition that gets past this line.
    val startDestination = startDest ?: return

    // 401 em qualquer chamada da API → token expirou ou foi revogado. Limpa
    // o token local e força o usuário pra Login; o `popUpTo(0) inclusive=true`
    // garante que ele não consiga voltar pras telas autenticadas pelo botão
    // Voltar.
    LaunchedEffect(Unit) {
        // This runs only after startDestination exists, because of the early return above. Each
        // emitted 401 clears the token in both places and resets the whole stack to Login.
        // Navigation must run on the main thread, also after clearSession resumes elsewhere.
        withContext(Dispatchers.Main) { ApiClient.unauthorizedEvent.collect {
            session.clearSession()
            ApiClient.clearToken()
            // popUpTo(0) with inclusive removes every entry, including the start route, so Login
            // ends up as the only entry on the stack.
            navController.navigate(Route.Login.path) {
                popUpTo(0) { inclusive = true }
            }
        } }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        // Setup and Login use plain fades (400 ms in, 300 ms out) instead of the tab or detail
        // transition sets.
        composable(
            Route.Setup.path,
            enterTransition = { fadeIn(animationSpec = tween(400)) },
            exitTransition = { fadeOut(animationSpec = tween(300)) },
        ) {
            // onConfigured removes Setup itself from the stack, so Back from Login does not return
            // to Setup.
            SetupScreen(
                session = session,
                localeManager = localeManager,
                onStringsUpdated = { locale, fresh -> onStringsUpdated(locale, fresh) },
                onConfigured = {
                    navController.navigate(Route.Login.path) {
                        // Tira o Setup da stack.
                        popUpTo(Route.Setup.path) { inclusive = true }
                    }
                },
            )
        }

        composable(
            Route.Login.path,
            enterTransition = { fadeIn(animationSpec = tween(400)) },
            exitTransition = { fadeOut(animationSpec = tween(300)) },
        ) {
            // onChangeServer differs from a logout: it calls clearAll instead of clearSession, and
            // it resets the stack to Setup so a new server URL can be entered.
            LoginScreen(
                session = session,
                onLoggedIn = {
                    navController.navigate(Route.Home.path) {
                        // Limpa tudo: depois do login não faz sentido voltar pra qualquer tela selada.
                        popUpTo(0) { inclusive = true }
                    }
                },
                onChangeServer = {
                    // Usuário quer apontar a AppClient pra outro servidor: limpa
                    // a sessão e volta pro Setup.
                    scope.launch { session.clearAll() }
                    ApiClient.clearToken()
                    navController.navigate(Route.Setup.path) { popUpTo(0) { inclusive = true } }
                },
                onChangeLanguage = changeLanguage,
            )
        }

        // Tabs (bottom nav) — cross-fade + slide pra deixar o switch sentido.
        composable(
            Route.Home.path,
            enterTransition = { tabEnter },
            exitTransition = { tabExit },
            popEnterTransition = { tabPopEnter },
            popExitTransition = { tabPopExit },
        ) {
            // Logout clears the stored session and the client token, then replaces the whole stack
            // with Login. ProfileScreen uses the same sequence.
            HomeScreen(
                onNavigate = { dest -> navigateTab(navController, dest) },
                onLogout = {
                    scope.launch { session.clearSession() }
                    ApiClient.clearToken()
                    navController.navigate(Route.Login.path) {
                        // Limpa a stack inteira pra não voltar às telas autenticadas.
                        popUpTo(0) { inclusive = true }
                    }
                },
                onChangeLanguage = changeLanguage,
            )
        }

        composable(
            Route.Services.path,
            enterTransition = { tabEnter },
            exitTransition = { tabExit },
            popEnterTransition = { tabPopEnter },
            popExitTransition = { tabPopExit },
        ) {
            // Tab switches go through navigateTab, while picking a service pushes
            // "place_order/{id}" as a detail layer on top of Services.
            ServicesScreen(
                onTabClick = { dest -> navigateTab(navController, dest) },
                onServiceClick = { serviceId ->
                    navController.navigate("place_order/$serviceId")
                },
            )
        }

        composable(
            Route.Orders.path,
            enterTransition = { tabEnter },
            exitTransition = { tabExit },
            popEnterTransition = { tabPopEnter },
            popExitTransition = { tabPopExit },
        ) {
            // onDetail pushes "order/{id}", the same route string that PlaceOrder uses to open a
            // newly created order.
            OrdersScreen(
                onNavigate = { dest -> navigateTab(navController, dest) },
                onDetail = { orderId ->
                    navController.navigate("order/$orderId")
                },
            )
        }

        // Detail/forms — slide vertical pra signalizar "camada por cima".
        composable(
            Route.OrderDetail.path,
            arguments = listOf(navArgument("orderId") { type = NavType.IntType }),
            enterTransition = { detailEnter },
            exitTransition = { detailExit },
            popEnterTransition = { detailPopEnter },
            popExitTransition = { detailPopExit },
        ) { entry ->
            val orderId = entry.arguments!!.getInt("orderId")
            // The orderId argument is declared as IntType and read back with getInt. onBack pops
            // only this entry, so the user returns to whichever screen pushed it.
            OrderDetailScreen(
                orderId = orderId,
                onBack = { navController.popBackStack() },
            )
        }

        composable(
            Route.PlaceOrder.path,
            arguments = listOf(navArgument("serviceId") { type = NavType.IntType }),
            enterTransition = { detailEnter },
            exitTransition = { detailExit },
            popEnterTransition = { detailPopEnter },
            popExitTransition = { detailPopExit },
        ) { entry ->
            val serviceId = entry.arguments!!.getInt("serviceId")
            // onPlaced opens the new order's detail and pops back to Services, which is not
            // inclusive. For example, the stack Home, Services, PlaceOrder becomes Home, Services,
            // OrderDetail, so Back lands on Services and not on the submitted form.
            PlaceOrderScreen(
                serviceId = serviceId,
                onBack = { navController.popBackStack() },
                onPlaced = { newOrderId ->
                    navController.navigate("order/$newOrderId") {
                        // Tira da stack a tela de "novo pedido" — voltar pelo Detail
                        // vai direto pra Lista, não pro form já respondido.
                        popUpTo(Route.Services.path)
                    }
                },
            )
        }

        composable(
            Route.Wallet.path,
            enterTransition = { tabEnter },
            exitTransition = { tabExit },
            popEnterTransition = { tabPopEnter },
            popExitTransition = { tabPopExit },
        ) {
            // refreshTrigger is read from the counter here, so each increment recomposes this
            // entry with the new value. onCreateDeposit picks the route based on whether an
            // existing request uid is passed in.
            WalletScreen(
                session = session,
                onTabClick = { dest -> navigateTab(navController, dest) },
                onCreateDeposit = { existingUid ->
                    if (existingUid != null) {
                        // An existing uid continues that request. For example, "abc" becomes
                        // "deposit_continue/abc", and DepositContinue receives requestUid "abc".
                        navController.navigate("deposit_continue/$existingUid")
                    } else {
                        // With no uid, a fresh deposit is opened and DepositScreen gets
                        // continuingRequestUid = null.
                        navController.navigate(Route.Deposit.path)
                    }
                },
                refreshTrigger = walletRefreshTrigger.intValue,
            )
        }

        composable(
            Route.Deposit.path,
            enterTransition = { detailEnter },
            exitTransition = { detailExit },
            popEnterTransition = { detailPopEnter },
            popExitTransition = { detailPopExit },
        ) {
            // onDeleted bumps the counter before popping, for example from 0 to 1, so the wallet
            // sees a new refreshTrigger when it returns. onBack pops without bumping the counter,
            // so the wallet keeps its data.
            DepositScreen(
                session = session,
                continuingRequestUid = null,
                onBack = { navController.popBackStack() },
                onDeleted = {
                    walletRefreshTrigger.intValue += 1
                    navController.popBackStack()
                },
            )
        }

        composable(
            Route.DepositContinue.path,
            arguments = listOf(navArgument("requestUid") { type = NavType.StringType }),
            enterTransition = { detailEnter },
            exitTransition = { detailExit },
            popEnterTransition = { detailPopEnter },
            popExitTransition = { detailPopExit },
        ) { entry ->
            val requestUid = entry.arguments?.getString("requestUid")
            // This is the same screen as Deposit, but continuingRequestUid comes from the
            // StringType route argument and is read with a safe call.
            DepositScreen(
                session = session,
                continuingRequestUid = requestUid,
                onBack = { navController.popBackStack() },
                onDeleted = {
                    walletRefreshTrigger.intValue += 1
                    navController.popBackStack()
                },
            )
        }

        composable(
            Route.Profile.path,
            enterTransition = { tabEnter },
            exitTransition = { tabExit },
            popEnterTransition = { tabPopEnter },
            popExitTransition = { tabPopExit },
        ) {
            // The logout and change-server handlers here match the ones on Home and Login: logout
            // uses clearSession and goes to Login, while change-server uses clearAll and goes to
            // Setup.
            ProfileScreen(
                onTabClick = { dest -> navigateTab(navController, dest) },
                onLogout = {
                    scope.launch { session.clearSession() }
                    ApiClient.clearToken()
                    navController.navigate(Route.Login.path) {
                        popUpTo(0) { inclusive = true }
                    }
                },
                onChangeServer = {
                    scope.launch { session.clearAll() }
                    ApiClient.clearToken()
                    navController.navigate(Route.Setup.path) { popUpTo(0) { inclusive = true } }
                },
                onChangeLanguage = changeLanguage,
            )
        }
    }
}

/**
 * Every tab screen switches tabs through this function, so Home always stays at the bottom of the
 * stack with at most one tab above it.
 */
private fun navigateTab(navController: NavController, dest: String) {
    // popUpTo(Home) without inclusive drops whatever sits above Home. With saveState, the dropped
    // screens' state is kept. For example, going Home, then Services, then Orders via tabs leaves
    // the stack as Home, Orders.
    navController.navigate(dest) {
        // Single top: trocar de tab não acumula stack.
        popUpTo(Route.Home.path) { saveState = true }
        // launchSingleTop prevents tapping the current tab again from pushing a duplicate copy of
        // it.
        launchSingleTop = true
        // restoreState brings back the state saved by popUpTo when the user returns to a tab
        // visited earlier.
        restoreState = true
    }
}
