/*
 * Builds the client's home screen: a top bar with a language menu and logout, a balance card,
 * three shortcut cards, a recent-orders list and a bottom navigation bar. HomeScreen keeps the
 * profile, the order list and two loading flags in remembered state. It fills them through
 * loadData once on first composition and again on each pull-to-refresh, and passes every
 * navigation request out as a route string through onNavigate. loadData sends the profile and
 * orders requests concurrently and writes results back only through its two callbacks. OrderCard
 * and StatusChip render each order, with StatusChip mapping a status string to a colour, a
 * translated label and an icon.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.OrderItem
import com.EvviRex.AppClient.data.model.UserProfile
import com.EvviRex.AppClient.ui.components.HomeScreenSkeleton
import com.EvviRex.AppClient.ui.i18n.LocalStrings
import com.EvviRex.AppClient.ui.theme.gradientEnd
import com.EvviRex.AppClient.ui.theme.gradientStart
import com.EvviRex.AppClient.ui.theme.statusCancelled
import com.EvviRex.AppClient.ui.theme.statusCompleted
import com.EvviRex.AppClient.ui.theme.statusPending
import com.EvviRex.AppClient.ui.theme.statusProcessing
import com.EvviRex.AppClient.ui.theme.statusRefunded
import com.EvviRex.AppClient.ui.theme.statusRejected
import com.EvviRex.AppClient.ui.theme.surface

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Each pair is a language code and the name shown in the menu. Names are written in their own
 * language and are not passed through t, so they read the same whatever language is active. The
 * code is what onChangeLanguage receives, and list order is menu order.
 */
internal val LANGUAGE_OPTIONS = listOf(
    "es" to "Español",
    "en" to "English",
    "pt" to "Português",
    "ar" to "العربية",
    "ru" to "Русский"
)

@Composable
fun HomeScreen(onNavigate: (String) -> Unit, onLogout: () -> Unit, onChangeLanguage: (String) -> Unit) {
    val t = LocalStrings.current
    // Null until a successful fetch returns a body, and null again if a successful response has an
    // empty body; the balance card then falls back to 0.00 USD and a blank username.
    var profile by remember { mutableStateOf<UserProfile?>(null) }
    var recentOrders by remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    // Starts true so the skeleton shows on first entry. It is cleared once, after the first
    // loadData returns, whether or not the requests succeeded, because loadData swallows
    // exceptions. Refresh never sets it back, so later loads keep the content on screen and show
    // progress through isRefreshing instead.
    var loading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    // onRefresh is a plain callback, so refresh work is launched in this composition-bound scope;
    // leaving the screen cancels any refresh still running.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so this runs when HomeScreen enters composition and not on recomposition; the
    // two lambdas write straight into the state above.
    LaunchedEffect(Unit) { loadData({ profile = it }, { recentOrders = it }); loading = false }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text(t("sidebar.home")) },
            actions = {
                LanguageMenu(onChangeLanguage)
                IconButton(onClick = onLogout) {
                    Icon(Icons.Default.Logout, t("layout.logout"))
                }
            }
        ) },
        bottomBar = { BottomNav("home", onNavigate) }
    ) { padding ->
        if (loading) { Box(Modifier.fillMaxSize().padding(padding)) { HomeScreenSkeleton() } }
        else PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { isRefreshing = true; scope.launch { loadData({ profile = it }, { recentOrders = it }); isRefreshing = false } },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // Scrollable content is what lets the pull gesture reach PullToRefreshBox.
            // animateContentSize smooths the height change when the order list arrives or swaps
            // with the empty-state card.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).animateContentSize()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                ) {
                    Box(Modifier.fillMaxWidth().background(Brush.linearGradient(listOf(gradientStart, gradientEnd)))) {
                        Column(Modifier.padding(24.dp)) {
                            Text(t("user.balance"), color = surface.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(6.dp))
                            // Example: balance 12.5 and currency "EUR" give "$12.50 EUR"; with no
                            // profile it reads "$0.00 USD". The "$" is always prefixed.
                            // String.format here uses the device's default locale, so the decimal
                            // separator follows that locale rather than the language picked in
                            // LanguageMenu.
                            Text("$${"%.2f".format(profile?.balance ?: 0.0)} ${profile?.currency ?: "USD"}", color = surface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
                            Spacer(Modifier.height(6.dp))
                            // An empty string keeps the line in the layout when no profile is
                            // loaded.
                            Text(profile?.username ?: "", color = surface.copy(alpha = 0.7f))
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Each card gets weight 1f, so each takes a third of the width after spacing. Top
                // alignment keeps the icons level when one label wraps onto two lines.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // These route strings match the ones BottomNav sends for the same
                    // destinations.
                    QuickAction(Icons.Default.ShoppingCart, t("sidebar.services"), Modifier.weight(1f)) { onNavigate("services") }
                    QuickAction(Icons.Default.Receipt, t("sidebar.orders"), Modifier.weight(1f)) { onNavigate("orders") }
                    QuickAction(Icons.Default.AccountBalanceWallet, t("sidebar.wallet"), Modifier.weight(1f)) { onNavigate("wallet") }
                }
                Spacer(Modifier.height(24.dp))
                Text(t("user.recent_orders"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // The placeholder also shows when the first orders request failed, because
                // recentOrders keeps its initial empty list. Otherwise each order opens its detail
                // route, e.g. id 42 navigates to "order/42".
                if (recentOrders.isEmpty()) Card(modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) { Text(t("user.no_orders_yet"), Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)) }
                else recentOrders.forEach { order -> OrderCard(order) { onNavigate("order/${order.id}") }; Spacer(Modifier.height(8.dp)) }
            }
        }
    }
}

/** The language icon of the top bars (Home, Login, Profile) and its menu. */
@Composable
internal fun LanguageMenu(onChangeLanguage: (String) -> Unit) {
    val t = LocalStrings.current
    // Expanded state is local to each LanguageMenu instance, so menus on different screens do not
    // share it.
    var langMenuExpanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { langMenuExpanded = true }) {
            Icon(Icons.Default.Language, t("user.language"))
        }
        // Choosing an item closes the menu before reporting the code. Dismissing by tapping
        // outside only closes it.
        DropdownMenu(expanded = langMenuExpanded, onDismissRequest = { langMenuExpanded = false }) {
            LANGUAGE_OPTIONS.forEach { (code, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { langMenuExpanded = false; onChangeLanguage(code) })
            }
        }
    }
}

// Fetches profile and orders in parallel; on any failure the current values are kept.
private suspend fun loadData(onProfile: (UserProfile?) -> Unit, onOrders: (List<OrderItem>) -> Unit) {
    // coroutineScope makes the two requests siblings: if either throws, the other is cancelled and
    // the exception surfaces here. In that case neither callback runs, even for the request that
    // had succeeded.
    try {
        coroutineScope {
            val p = async { ApiClient.service.getProfile() }
            val o = async { ApiClient.service.getOrders() }
            // Both responses are awaited before either callback runs, so profile and orders change
            // in the same step. A non-success HTTP status is not an exception; each response is
            // checked on its own below.
            val pResp = p.await(); val oResp = o.await()
            // A successful response with a null body still calls onProfile(null), clearing the
            // shown profile.
            if (pResp.isSuccessful) onProfile(pResp.body())
            // A null body or null items list becomes an empty list, replacing any orders shown
            // before.
            if (oResp.isSuccessful) onOrders(oResp.body()?.items ?: emptyList())
        }
    } catch (_: Exception) {}
}

/** MutableState form of loadData. */
internal suspend fun loadHomeData(profile: MutableState<UserProfile?>, recentOrders: MutableState<List<OrderItem>>) =
    loadData({ profile.value = it }, { recentOrders.value = it })

/**
 * The caller's modifier goes on the Card itself, so a weight set by the parent Row sizes the whole
 * card.
 */
@Composable
fun QuickAction(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = modifier,
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // No content description, because the label text below already describes the
                // action.
                Icon(icon, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(8.dp))
            Text(label, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun OrderCard(order: OrderItem, onClick: () -> Unit) {
    // The whole card is the click target; the caller decides where it leads.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The text column takes weight 1f, so it absorbs the leftover width and StatusChip
            // keeps its natural size at the end. The service name is cut to one line to keep rows
            // even.
            Column(Modifier.weight(1f)) { Text(order.service_name, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium); Text(order.reference_id, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.width(8.dp))
            StatusChip(order.status)
        }
    }
}

/**
 * Status strings are matched exactly and case-sensitively. Any other value, e.g. "partial", shows
 * the raw string with the cancelled colour and a help icon.
 */
@Composable
fun StatusChip(status: String) {
    val t = LocalStrings.current
    val (color, label, icon) = when (status) {
        "completed" -> Triple(statusCompleted, t("common.order_status_completed"), Icons.Default.CheckCircle)
        "pending" -> Triple(statusPending, t("common.order_status_pending"), Icons.Default.Schedule)
        "processing" -> Triple(statusProcessing, t("common.order_status_processing"), Icons.Default.Sync)
        "cancelled" -> Triple(statusCancelled, t("common.order_status_cancelled"), Icons.Default.Block)
        "refunded" -> Triple(statusRefunded, t("common.order_status_refunded"), Icons.Default.Replay)
        "rejected" -> Triple(statusRejected, t("common.order_status_rejected"), Icons.Default.Cancel)
        else -> Triple(statusCancelled, status, Icons.Default.HelpOutline)
    }
    // The background is the status colour at 12% alpha, with the icon and text in the full colour.
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.12f)) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Decorative only, because the label carries the meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
            Text(label, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * An item is highlighted only when current equals its route exactly, so a value such as "order/42"
 * highlights none. Icons are empty lambdas, so only labels show.
 */
@Composable
fun BottomNav(current: String, onNavigate: (String) -> Unit) {
    val t = LocalStrings.current
    NavigationBar(tonalElevation = 3.dp) {
        // Each item sends its route even when already selected, and the caller decides whether
        // that navigates.
        NavigationBarItem(selected = current == "home", onClick = { onNavigate("home") }, icon = {}, label = { Text(t("sidebar.home")) })
        NavigationBarItem(selected = current == "services", onClick = { onNavigate("services") }, icon = {}, label = { Text(t("sidebar.services")) })
        NavigationBarItem(selected = current == "orders", onClick = { onNavigate("orders") }, icon = {}, label = { Text(t("sidebar.orders")) })
        NavigationBarItem(selected = current == "wallet", onClick = { onNavigate("wallet") }, icon = {}, label = { Text(t("sidebar.wallet")) })
        NavigationBarItem(selected = current == "profile", onClick = { onNavigate("profile") }, icon = {}, label = { Text(t("sidebar.profile")) })
    }
}
