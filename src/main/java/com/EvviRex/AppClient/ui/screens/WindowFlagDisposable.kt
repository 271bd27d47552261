/*
 * When the effect is disposed, it clears FLAG_SECURE from the window, doing nothing if the window
 * is null.
 */
package com.EvviRex.AppClient.ui.screens

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class WindowFlagDisposable(private val window: Window?): DisposableEffectResult {
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
}
