package com.EvviRex.AppClient.data.repository

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Delegate yields one DataStore per process; declare it only once for "locale".
 */
private val Context.localeStore by preferencesDataStore(name = "locale")
