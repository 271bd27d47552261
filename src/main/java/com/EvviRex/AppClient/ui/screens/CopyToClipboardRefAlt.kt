/*
 * Same (String) -> Unit wrapper around copyToClipboard as CopyToClipboardRef, with identical
 * behavior.
 */
package com.EvviRex.AppClient.ui.screens

import android.content.Context

internal class CopyToClipboardRefAlt(private val context: Context) : (String) -> Unit {
    override fun invoke(text: String) {
        copyToClipboard(context, text)
    }
}
