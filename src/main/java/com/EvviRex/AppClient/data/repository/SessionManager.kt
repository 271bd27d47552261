/*
 * Keeps the app's session state in two places. Server URL, username, a token-version counter and a
 * pending deposit live in a DataStore named "session". The auth token lives in
 * EncryptedSharedPreferences. The token flow is driven by DataStore emissions but reads the
 * encrypted store each time. Because of that, a token write only shows up once a following
 * DataStore edit triggers a new emission.
 */
package com.EvviRex.AppClient.data.repository

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "session")

class SessionManager(private val context: Context) {

    companion object {
        private val KEY_SERVER_URL = stringPreferencesKey("server_url")
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_TOKEN_VERSION = intPreferencesKey("token_version")

        // Keys para persistir depósito pendente
        private val KEY_PENDING_DEPOSIT_UID = stringPreferencesKey("pending_deposit_request_uid")
        private val KEY_PENDING_DEPOSIT_RESPONSE = stringPreferencesKey("pending_deposit_init_response")

        private const val ENCRYPTED_PREFS_NAME = "secure_session"
        private const val ENCRYPTED_KEY_TOKEN = "auth_token"
    }

    // Built on first use. Any exception during key or file creation yields null, and every caller
    // uses safe calls, so encrypted reads and writes are then skipped.
    private val encryptedPrefs: SharedPreferences? by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                ENCRYPTED_PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Exception) {
            null
        }
    }

    // Missing keys map to an empty string, so collectors get "" rather than null before anything
    // is saved.
    val serverUrl: Flow<String> = context.dataStore.data.map { it[KEY_SERVER_URL] ?: "" }
    val username: Flow<String> = context.dataStore.data.map { it[KEY_USERNAME] ?: "" }

    // The encrypted value wins. Otherwise a non-empty legacy DataStore token is copied into the
    // encrypted store and returned; otherwise the result is "". The legacy key stays in DataStore
    // until saveSession or clearSession removes it.
    val token: Flow<String> = context.dataStore.data.map { preferences ->
        val encryptedToken = encryptedPrefs?.getString(ENCRYPTED_KEY_TOKEN, null)
        if (!encryptedToken.isNullOrEmpty()) {
            return@map encryptedToken
        }

        // Migra token legado do DataStore para o armazenamento criptografado
        val legacyToken = preferences[KEY_TOKEN].orEmpty()
        if (legacyToken.isNotEmpty()) {
            // apply() writes in the background; the value returned below does not wait for it.
            encryptedPrefs?.edit()?.putString(ENCRYPTED_KEY_TOKEN, legacyToken)?.apply()
            return@map legacyToken
        }
        ""
    }

    suspend fun saveServerUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_SERVER_URL] = url
        }
    }

    suspend fun saveSession(token: String, username: String) {
        encryptedPrefs?.edit()?.putString(ENCRYPTED_KEY_TOKEN, token)?.apply()

        // This edit runs after the encrypted write and always bumps the version, so the DataStore
        // change makes token re-emit and read the new encrypted value, even for the same username.
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs[KEY_USERNAME] = username
            prefs[KEY_TOKEN_VERSION] = (prefs[KEY_TOKEN_VERSION] ?: 0) + 1
        }
    }

    suspend fun clearSession() {
        // The username removal below changes DataStore data, which lets token re-emit and see the
        // cleared value. Server URL, version and pending deposit are kept.
        encryptedPrefs?.edit()?.remove(ENCRYPTED_KEY_TOKEN)?.apply()
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USERNAME)
        }
    }

    suspend fun clearAll() {
        // Clears every encrypted entry and every DataStore key, including server URL, token
        // version and pending deposit.
        encryptedPrefs?.edit()?.clear()?.apply()
        context.dataStore.edit { it.clear() }
    }

    // --- Persistência de Depósito Pendente ---

    suspend fun savePendingDeposit(requestUid: String, initResponseJson: String) {
        // Both values go into one edit transaction, so a reader never sees one updated without the
        // other.
        context.dataStore.edit { prefs ->
            prefs[KEY_PENDING_DEPOSIT_UID] = requestUid
            prefs[KEY_PENDING_DEPOSIT_RESPONSE] = initResponseJson
        }
    }

    suspend fun clearPendingDeposit() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_PENDING_DEPOSIT_UID)
            prefs.remove(KEY_PENDING_DEPOSIT_RESPONSE)
        }
    }

    // Reads one snapshot. Either element is null when nothing was saved or after
    // clearPendingDeposit.
    suspend fun getPendingDeposit(): Pair<String?, String?> {
        val prefs = context.dataStore.data.first()
        return Pair(
            prefs[KEY_PENDING_DEPOSIT_UID],
            prefs[KEY_PENDING_DEPOSIT_RESPONSE],
        )
    }
}
