/*
 * Shows the signed-in user's orders as a paged, filterable list backed by
 * ApiClient.service.getOrders. The state held here (status filter, search text, page, total pages
 * and the loaded orders) feeds one suspend loader, doLoad. A LaunchedEffect runs doLoad whenever
 * the page or filter changes, while the search key and pull-to-refresh call it directly. The body
 * shows a skeleton while loading, an empty-state message when there are no orders, and otherwise a
 * refreshable card list with pagination controls at its end.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.OrderItem
import com.EvviRex.AppClient.ui.components.ListScreenSkeleton
import com.EvviRex.AppClient.ui.i18n.LocalStrings

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun OrdersScreen(onNavigate: (String) -> Unit, onDetail: (Int) -> Unit) {
    val s = LocalStrings.current
    var orders by remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var statusFilter by remember { mutableStateOf<String?>(null) }
    // Page numbers start at 1, and the Previous and Next buttons keep the page between 1 and
    // totalPages. totalPages stays 1 until a response replaces it.
    var page by remember { mutableIntStateOf(1) }
    var totalPages by remember { mutableIntStateOf(1) }
    val scope = rememberCoroutineScope()

    // Any failure (exception, non-success status or empty body) leaves the previous orders and
    // totalPages in place, so the screen keeps showing stale data rather than clearing it. A
    // cancellation is rethrown, so a cancelled effect never clears loading during the next load.
    suspend fun doLoad() {
        try {
            // A blank or whitespace-only search is sent as null, so it asks for the same results
            // as no search. A null statusFilter sends no status, which means all orders.
            val resp = ApiClient.service.getOrders(statusFilter, search.ifBlank { null }, page)
            if (resp.isSuccessful) {
                val body = resp.body()
                if (body != null) {
                    orders = body.items
                    totalPages = body.total_pages
                }
            }
        } catch (e: Exception) { if (e is CancellationException) throw e }
    }

    // Keyed on page and statusFilter only, so typing in the search field never reloads by itself.
    // A change to either key cancels any load still running in this effect and starts a new one.
    LaunchedEffect(page, statusFilter) {
        loading = true
        doLoad()
        loading = false
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(s("user.my_orders")) }) },
        bottomBar = { BottomNav("orders", onNavigate) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Search
            OutlinedTextField(value = search, onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(s("user.search_placeholder")) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { page = 1; scope.launch { doLoad() } }),
                singleLine = true)
            // Filters
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each pair maps the key sent as statusFilter to its label, and null is the "all"
                // choice. Tapping a chip also resets page to 1. From page 3, tapping "pending"
                // changes both keys, and the effect restarts with status "pending" and page 1.
                listOf(null to s("mobile.status_all"), "pending" to s("mobile.status_pending"), "processing" to s("mobile.status_processing"), "completed" to s("mobile.status_completed"), "rejected" to s("mobile.status_rejected")).forEach { (k, l) ->
                    FilterChip(selected = statusFilter == k, onClick = { statusFilter = k; page = 1 },
                        label = { Text(l, style = MaterialTheme.typography.labelSmall) })
                }
            }
            Spacer(Modifier.height(4.dp))
            // The skeleton is skipped during a pull-to-refresh, so the list and the refresh
            // indicator stay on screen.
            if (loading && !isRefreshing) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { ListScreenSkeleton() }
            } else if (orders.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Inbox, null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurface.copy(0.3f))
                        Text(s("user.no_orders"), color = MaterialTheme.colorScheme.onSurface.copy(0.5f))
                    }
                }
            } else {
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        isRefreshing = true
                        scope.launch { doLoad(); isRefreshing = false }
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                        items(orders) { o ->
                            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
                                .clickable { onDetail(o.id) },
                                shape = MaterialTheme.shapes.small) {
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Text("#${o.id}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                                        Spacer(Modifier.weight(1f))
                                        StatusChip(o.status)
                                    }
                                    Spacer(Modifier.height(2.dp))
                                    Row {
                                        // Any type other than "order", including null, gets the
                                        // renewal label.
                                        Text(if (o.type == "order") s("mobile.type_order") else s("mobile.type_renewal"),
                                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(0.5f))
                                        Spacer(Modifier.weight(1f))
                                        // A null created_at shows as empty text. A longer value is
                                        // cut to its first ten characters.
                                        Text(o.created_at.orEmpty().take(10), style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurface.copy(0.5f))
                                    }
                                    // The line count is hidden for orders without lines, so no "0"
                                    // is ever shown.
                                    if (o.lines.isNotEmpty()) {
                                        Text(s("user.orders") + ": " + o.lines.size.toString(),
                                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(0.4f))
                                    }
                                }
                            }
                        }
                        // Pagination
                        if (totalPages > 1) {
                            // Pagination is the last item of the lazy list, so it appears only
                            // after scrolling past every order on the page. Changing page here
                            // restarts the LaunchedEffect.
                            item {
                                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                    TextButton(onClick = { page-- }, enabled = page > 1) { Text(s("common.previous")) }
                                    Text(" $page / $totalPages ", style = MaterialTheme.typography.bodySmall)
                                    TextButton(onClick = { page++ }, enabled = page < totalPages) { Text(s("common.next")) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
