/*
 * Puts a string on the system clipboard as a plain-text clip.
 */
package com.EvviRex.AppClient.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * Replaces the current primary clip, and the clip's label is null.
 */
internal fun copyToClipboard(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
}
