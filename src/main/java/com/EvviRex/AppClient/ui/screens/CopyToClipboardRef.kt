/*
 * Wraps a Context as a (String) -> Unit that passes text to copyToClipboard.
 */
package com.EvviRex.AppClient.ui.screens

import android.content.Context

internal class CopyToClipboardRef(private val context: Context) : (String) -> Unit {
    override fun invoke(text: String) {
        copyToClipboard(context, text)
    }
}
