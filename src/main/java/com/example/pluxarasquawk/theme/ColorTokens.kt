/*
 * Container colours used only inside the theme package.
 */
package com.example.pluxarasquawk.theme

import androidx.compose.ui.graphics.Color

internal object ColorTokens {
    val CyanContainer = Color(0xFF07324A)
    val BlueContainer = Color(0xFF10275C)
}
