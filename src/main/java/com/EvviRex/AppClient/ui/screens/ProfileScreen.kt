/*
 * Shows the profile tab: a card with the user's name, email and details, a card with the site name
 * and server address, and buttons to change server or log out. One effect calls
 * loadProfileAndConfig with two holders when the screen first appears. Until those holders have
 * values, the text is empty and detail rows show a dash.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.model.SiteConfig
import com.EvviRex.AppClient.data.model.UserProfile
import com.EvviRex.AppClient.ui.i18n.LocalStrings

/**
 * Every action is a callback; this screen navigates nowhere itself.
 */
@Composable
fun ProfileScreen(onTabClick: (String) -> Unit, onLogout: () -> Unit, onChangeServer: () -> Unit, onChangeLanguage: (String) -> Unit) {
    val t = LocalStrings.current
    // Both holders are passed whole to loadProfileAndConfig.
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    val config = remember { mutableStateOf<SiteConfig?>(null) }

    // On failure the screen keeps what it shows, as Home does.
    LaunchedEffect(Unit) { try { loadProfileAndConfig(profile, config) } catch (_: Exception) {} }
    val p = profile.value

    // The bottom bar is told that profile is the current tab.
    Scaffold(
        topBar = { TopAppBar(
            title = { Text(t("user.my_profile")) },
            actions = {
                LanguageMenu(onChangeLanguage)
            }
        ) },
        bottomBar = { BottomNav("profile", onTabClick) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp)) {
                    // Empty until the profile arrives.
                    Text(p?.username ?: "", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    Text(p?.email ?: "", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                    Spacer(Modifier.height(12.dp))
                    // InfoRow turns a null value into "-".
                    InfoRow(t("user.full_name"), p?.full_name)
                    InfoRow(t("user.phone"), p?.phone)
                    InfoRow(t("user.language"), p?.language)
                }
            }
            Spacer(Modifier.height(16.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp)) {
                    Text(t("mobile.server_info"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    Text(config.value?.site_name ?: "")
                    // The address comes from ApiClient, not from the loaded config, so it shows
                    // even when the load fails.
                    Text(ApiClient.getBaseUrl(), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(24.dp))
            OutlinedButton(onClick = onChangeServer, modifier = Modifier.fillMaxWidth()) { Text(t("mobile.change_server")) }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text(t("layout.logout")) }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String?) {
    // The label takes the spare width, which pushes the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
        Text(value ?: "-")
    }
}
