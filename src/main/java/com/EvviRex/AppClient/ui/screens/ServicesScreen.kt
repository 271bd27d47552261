/*
 * Shows a searchable, group-filtered and paged service catalogue, with one order button per
 * service. One effect loads the group list once. Another reloads the services whenever the page or
 * the selected group changes. The search box reloads only on the keyboard's search action. All
 * three inputs live in remembered state that doLoad reads at the moment it runs, so every path
 * sends whatever search, group and page are current then.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.ServiceGroup
import com.EvviRex.AppClient.data.model.ServiceItem
import com.EvviRex.AppClient.ui.components.ListScreenSkeleton
import com.EvviRex.AppClient.ui.i18n.LocalStrings

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ServicesScreen(onTabClick: (String) -> Unit, onServiceClick: (Int) -> Unit) {
    val t = LocalStrings.current
    var services by remember { mutableStateOf<List<ServiceItem>>(emptyList()) }
    var groups by remember { mutableStateOf<List<ServiceGroup>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var search by remember { mutableStateOf("") }
    // null selects all groups and is sent as no group filter; it is also the key of the first
    // chip.
    var groupId by remember { mutableStateOf<Int?>(null) }
    var page by remember { mutableIntStateOf(1) }
    // Starts at 1, so the pager stays hidden until a response reports more pages.
    var totalPages by remember { mutableIntStateOf(1) }
    val scope = rememberCoroutineScope()

    // As in OrdersScreen, a failure keeps the services already shown.
    suspend fun doLoad() {
        // A blank search, empty or only spaces, is sent as null. CancellationException is rethrown
        // so that cancelling the calling coroutine is not swallowed and the steps after doLoad in
        // it do not run. Other errors are dropped.
        try {
            val resp = ApiClient.service.getServices(search.ifBlank { null }, groupId, page = page)
            // items and total_pages are assigned in the same branch, so the page count always
            // comes from the same response as the list shown.
            resp.body()?.takeIf { resp.isSuccessful }?.let { services = it.items; totalPages = it.total_pages }
        } catch (e: Exception) { if (e is CancellationException) throw e }
    }

    // Keyed on Unit, so groups are fetched once each time the screen enters composition. On any
    // error, only the all-groups chip shows.
    LaunchedEffect(Unit) {
        try { ApiClient.service.getServiceGroups().body()?.let { groups = it } } catch (_: Exception) {}
    }
    // Changing page or groupId cancels a running load and starts a new one. Only these loads set
    // loading and show the skeleton; the search action's load leaves the current list on screen.
    LaunchedEffect(page, groupId) { loading = true; doLoad(); loading = false }

    Scaffold(
        topBar = { TopAppBar(title = { Text(t("user.services_catalog")) }) },
        bottomBar = { BottomNav("services", onTabClick) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(value = search, onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text(t("user.search_services_placeholder")) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { page = 1; scope.launch { doLoad() } }),
                singleLine = true)
            // Tapping a chip sets groupId and resets page to 1. For example, on page 3 of all
            // groups, tapping group 5 gives groupId 5 and page 1, and the keyed effect loads page
            // 1 of that group. The search text is kept, so both filters apply together.
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (listOf<Pair<Int?, String>>(null to t("user.all_groups")) + groups.map { it.id to it.name }).forEach { (k, l) ->
                    FilterChip(selected = groupId == k, onClick = { groupId = k; page = 1 },
                        label = { Text(l, style = MaterialTheme.typography.labelSmall) })
                }
            }
            if (loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { ListScreenSkeleton() }
            } else if (services.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(t("common.no_results"), color = MaterialTheme.colorScheme.onSurface.copy(0.5f))
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    items(services) { svc ->
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), shape = MaterialTheme.shapes.small) {
                            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(svc.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                    // Joins whichever of group name and delivery time are non-null
                                    // with a middle dot; with both null the line is empty.
                                    Text(listOfNotNull(svc.group_name, svc.delivery_time).joinToString(" · "),
                                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(0.5f))
                                    // Two decimals after a fixed dollar sign, in the default
                                    // locale: 12.5 shows as $12.50.
                                    Text("$${"%.2f".format(svc.price)}", color = MaterialTheme.colorScheme.primary)
                                }
                                Button(onClick = { onServiceClick(svc.id) }) { Text(t("mobile.order_btn")) }
                            }
                        }
                    }
                    // The pager is the last list item. Previous is enabled above page 1 and Next
                    // below totalPages, so on page 2 of 3 both work. Each tap changes page, and
                    // the keyed effect reloads.
                    if (totalPages > 1) {
                        item {
                            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { page-- }, enabled = page > 1) { Text(t("common.previous")) }
                                Text(" $page / $totalPages ", style = MaterialTheme.typography.bodySmall)
                                TextButton(onClick = { page++ }, enabled = page < totalPages) { Text(t("common.next")) }
                            }
                        }
                    }
                }
            }
        }
    }
}
