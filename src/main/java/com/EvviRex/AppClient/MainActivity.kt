/*
 * Sets up the app's single activity. It keeps the splash screen up until the first locale load
 * finishes, prepares the API client, warns when root indicators are found, and renders the Compose
 * UI. Locale and string overrides are Compose state: cached values load first, then a background
 * server fetch replaces them when a server URL is stored. The merged map feeds a translation
 * function provided through LocalStrings, and AppNavigation can push a new locale and strings back
 * through its callback.
 */
package com.EvviRex.AppClient

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.EvviRex.AppClient.data.api.ApiClient
import com.EvviRex.AppClient.data.repository.LocaleManager
import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.i18n.LocalStrings
import com.EvviRex.AppClient.ui.i18n.createTranslationFn
import com.EvviRex.AppClient.ui.i18n.getFallbackStrings
import com.EvviRex.AppClient.ui.navigation.AppNavigation
import com.EvviRex.AppClient.ui.theme.EvviRexTheme
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Read by the splash condition; set in LaunchedEffect once the cached locale and server URL
     * are read, without waiting for the server fetch.
     */
    private var isReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // The splash stays visible while this lambda returns true, that is, until isReady flips.
        splashScreen.setKeepOnScreenCondition { !isReady }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Must run before any API use; the base URL is set later, only when a stored server URL
        // exists.
        ApiClient.init(applicationContext)
        checkRootDetection()

        val sessionManager = SessionManager(applicationContext)
        val localeManager = LocaleManager(applicationContext)

        setContent {
            // "es" is shown only until the cached locale is read.
            var currentLocale by remember { mutableStateOf("es") }
            var serverStrings by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

            val scope = rememberCoroutineScope()

            LaunchedEffect(Unit) {
                // Load cached locale + strings immediately
                currentLocale = localeManager.getCurrentLocaleSync()
                val cached = localeManager.getCachedStrings()
                // An empty cache leaves serverStrings empty, so only fallback strings are used.
                if (cached.isNotEmpty()) serverStrings = cached

                // Try to sync from server (non-blocking for UI)
                val serverUrl = sessionManager.serverUrl.first()
                if (serverUrl.isNotBlank()) {
                    ApiClient.setBaseUrl(serverUrl)
                    // Launched separately so isReady is set without waiting on the network; an
                    // empty fetch result keeps the cached strings.
                    scope.launch {
                        val fresh = localeManager.fetchAndCache()
                        if (fresh.isNotEmpty()) {
                            serverStrings = fresh
                            currentLocale = localeManager.getCurrentLocaleSync()
                        }
                    }
                }
                isReady = true
            }

            // Merge fallbacks + server overrides
            val mergedStrings = remember(currentLocale, serverStrings) {
                // With map plus, right-hand entries win: fallback "a" to "Hola" plus server "a" to
                // "Hi" gives "Hi".
                getFallbackStrings(currentLocale) + serverStrings
            }
            // The translation function is rebuilt only when the merged map changes.
            val t = remember(mergedStrings) { createTranslationFn(mergedStrings) }

            EvviRexTheme {
                CompositionLocalProvider(LocalStrings provides t) {
                    AppNavigation(
                        sessionManager,
                        localeManager,
                        { newLocale, newStrings ->
                            currentLocale = newLocale
                            serverStrings = newStrings
                        }
                    )
                }
            }
        }
    }

    private fun checkRootDetection() {
        val paths = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk"
        )
        // A null Build.TAGS counts as no match, so only the file checks decide.
        val isRooted = paths.any { File(it).exists() } ||
            Build.TAGS?.contains("test-keys") == true

        // Only a warning dialog is shown; the app keeps running either way.
        if (isRooted) {
            AlertDialog.Builder(this)
                .setTitle("Aviso de seguridad")
                .setMessage("Este dispositivo parece tener acceso root. El uso de la aplicacion en dispositivos modificados puede comprometer la seguridad de tus datos.")
                .setPositiveButton("Entendido", null)
                .show()
        }
    }
}
