/*
 * Sets the locale, then fetches and caches its strings, all on a new IO-thread coroutine.
 */
package com.EvviRex.AppClient.ui.navigation

import com.EvviRex.AppClient.data.repository.LocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun applyLocale(
    localeManager: LocaleManager,
    code: String,
    onStringsUpdated: (String, Map<String, String>) -> Unit
) {
    CoroutineScope(Dispatchers.IO).launch {
        localeManager.setLocale(code)
        val fresh = localeManager.fetchAndCache(code)
        // The callback gets the manager's resolved locale, not the requested code, so the two can
        // be told apart.
        val resolvedLocale = localeManager.getCurrentLocaleSync()
        onStringsUpdated(resolvedLocale, fresh)
    }
}
