/*
 * Stores the chosen locale, cached translation strings and the list of available locales in one
 * preferences DataStore, and refreshes them from ApiClient.service. Each read has a fallback: a
 * missing locale comes from the device language, missing strings become an empty map, and a
 * missing locale list becomes SUPPORTED. fetchAndCache writes the strings and the locale list, and
 * it also overwrites the stored locale with the one the server reports.
 */
package com.EvviRex.AppClient.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.EvviRex.AppClient.data.api.ApiClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Manages locale state: persistence, detection, fetching translations from the API.
 */
class LocaleManager(private val context: Context) {

    /**
     * SUPPORTED is both the allow-list for device detection and the default locale list.
     */
    companion object {
        private val KEY_LOCALE = stringPreferencesKey("current_locale")
        private val KEY_STRINGS = stringPreferencesKey("cached_strings")
        private val KEY_AVAILABLE = stringPreferencesKey("available_locales")
        private val SUPPORTED = listOf("es", "en", "pt", "ar", "ru")
    }

    /** Observe current locale */
    val currentLocale: Flow<String> = context.localeStore.data.map { prefs ->
        prefs[KEY_LOCALE] ?: detectDeviceLocale()
    }

    /** Get current locale synchronously */
    suspend fun getCurrentLocaleSync(): String {
        return context.localeStore.data.first()[KEY_LOCALE] ?: detectDeviceLocale()
    }

    /** Detect device locale against supported list */
    fun detectDeviceLocale(): String {
        // Only the language part is used, so a default of pt_BR gives "pt" and is kept, while "fr"
        // falls back to "es".
        val deviceLang = Locale.getDefault().language.lowercase()
        return if (deviceLang in SUPPORTED) deviceLang else "es"
    }

    /** Set locale manually */
    suspend fun setLocale(locale: String) {
        context.localeStore.edit { prefs ->
            prefs[KEY_LOCALE] = locale
        }
    }

    /** Get cached translation strings */
    suspend fun getCachedStrings(): Map<String, String> {
        // A missing key gives an empty map, and so does unparseable JSON or a null parse, because
        // the !! throws inside the try.
        val json = context.localeStore.data.first()[KEY_STRINGS] ?: return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            gson.fromJson<Map<String, String>>(json, type)!!
        } catch (_: Exception) { emptyMap() }
    }

    /** Get available locales from cache */
    suspend fun getAvailableLocales(): List<String> {
        val json = context.localeStore.data.first()[KEY_AVAILABLE] ?: return SUPPORTED
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(json, type)!!
        } catch (_: Exception) { SUPPORTED }
    }

    /**
     * Fetch translations from the API and update cache.
     * Returns the translations map or cached data as fallback.
     */
    suspend fun fetchAndCache(locale: String? = null): Map<String, String> {
        // An explicit argument wins over the stored locale, which wins over device detection.
        val target = locale ?: context.localeStore.data.first()[KEY_LOCALE] ?: detectDeviceLocale()

        // Fetch available locales
        try {
            // Errors in this step are swallowed, so the translation request below still runs.
            val locResp = ApiClient.service.getAvailableLocales()
            if (locResp.isSuccessful) {
                locResp.body()?.let {
                    context.localeStore.edit { prefs ->
                        prefs[KEY_AVAILABLE] = gson.toJson(it["locales"])
                    }
                }
            }
        } catch (_: Exception) { }

        // Fetch translations
        return try {
            val resp = ApiClient.service.getTranslations(target)
            if (resp.isSuccessful && resp.body() != null) {
                val body = resp.body()!!
                @Suppress("UNCHECKED_CAST")
                val strings = body["strings"] as? Map<String, String> ?: emptyMap()
                // The server may answer with a different locale than requested, and that one is
                // what gets stored.
                val resolvedLocale = body["locale"] as? String ?: target

                context.localeStore.edit { prefs ->
                    prefs[KEY_LOCALE] = resolvedLocale
                    prefs[KEY_STRINGS] = gson.toJson(strings)
                }
                strings
            } else {
                // A non-2xx status or an empty body returns the earlier cache, which may belong to
                // another locale.
                getCachedStrings()
            }
        } catch (_: Exception) {
            getCachedStrings()
        }
    }

    private val gson = Gson()
}


private val Context.localeStore by preferencesDataStore(name = "locale")
