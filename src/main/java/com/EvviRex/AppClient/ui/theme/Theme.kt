/*
 * Defines shared colours, including the balance-card gradient and the status colours. It wraps
 * content in a Material 3 theme that follows the system dark setting.
 */
package com.EvviRex.AppClient.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val gradientStart = Color(0xFF6200EE)
val gradientEnd = Color(0xFF03DAC5)
/** Text drawn on the balance gradient. */
val surface = Color(0xFFFFFFFF)
val statusCompleted = Color(0xFF2E7D32)
val statusPending = Color(0xFFF9A825)
val statusProcessing = Color(0xFF1565C0)
val statusCancelled = Color(0xFF757575)
val statusRefunded = Color(0xFF6A1B9A)
val statusRejected = Color(0xFFC62828)

@Composable
fun EvviRexTheme(content: @Composable () -> Unit) {
    // Dark mode sets its own primary, while light mode reuses gradientStart as primary; other
    // colour roles keep library defaults.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = Color(0xFFBB86FC))
        else lightColorScheme(primary = gradientStart),
        content = content
    )
}
