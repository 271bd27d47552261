/*
 * Asks for a server address and stores it only after a server answers there. A blank address stops
 * the button with a message. Otherwise it points ApiClient at the typed address and probes the
 * config endpoint. On success it saves the URL, fetches and caches translated strings, passes them
 * up if any came back, and calls onConfigured. Any other outcome keeps the user on this screen
 * with an error message.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.repository.LocaleManager
import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.i18n.LocalStrings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(session: SessionManager, localeManager: LocaleManager, onStringsUpdated: (String, Map<String, String>) -> Unit, onConfigured: () -> Unit) {
    val t = LocalStrings.current
    var url by remember { mutableStateOf("") }
    // Empty means no error; the message line under the field shows only when this holds text.
    var error by remember { mutableStateOf("") }
    // While true, the button is disabled and shows a spinner, so a second probe cannot start
    // before the first one ends.
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Scaffold(topBar = { TopAppBar(title = { Text(t("mobile.setup_title")) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(t("mobile.setup_subtitle"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
            OutlinedTextField(value = url, onValueChange = { url = it }, modifier = Modifier.fillMaxWidth(),
                label = { Text(t("mobile.server_url")) }, placeholder = { Text(t("mobile.server_url_placeholder")) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Button(onClick = {
                if (url.isBlank()) { error = t("mobile.enter_url"); return@Button }
                error = ""; loading = true
                scope.launch(Dispatchers.Main) {
                    // Main, since onConfigured navigates and DataStore may resume on another thread.
                    // A non-success answer means the server is there but refused; a thrown error
                    // means it was never reached (refused, unreachable or a malformed URL).
                    try {
                        // Switched first so that getConfig goes to the typed server rather than an
                        // earlier one.
                        ApiClient.setBaseUrl(url)
                        if (ApiClient.service.getConfig().isSuccessful) {
                            session.saveServerUrl(url)
                            // Runs only after the URL is saved. An empty map means nothing is
                            // passed up, and setup still completes.
                            val strings = localeManager.fetchAndCache()
                            if (strings.isNotEmpty()) onStringsUpdated(localeManager.getCurrentLocaleSync(), strings)
                            onConfigured()
                        } else error = t("mobile.cannot_connect")
                    } catch (_: Exception) { error = t("mobile.connection_error") }
                    // Reached after success, refusal or a caught error alike, so the button is
                    // enabled again on each of those paths.
                    loading = false
                }
            }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(t("mobile.connect"))
            }
        }
    }
}
