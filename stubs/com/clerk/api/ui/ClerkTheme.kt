// Stand-in for the sign-in service's theming types (see stubs/com/clerk/api/Clerk.kt); the
// stand-in's sign-in view draws with these colours.
package com.clerk.api.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class ClerkColors(
    val primary: Color,
    val background: Color,
    val input: Color,
    val danger: Color,
    val success: Color,
    val foreground: Color,
    val mutedForeground: Color,
    val primaryForeground: Color,
    val inputForeground: Color,
    val neutral: Color,
    val border: Color,
    val ring: Color,
    val muted: Color,
    val shadow: Color,
    val accentForeground: Color,
)

data class ClerkDesign(val radius: Dp)

data class ClerkTheme(val colors: ClerkColors, val design: ClerkDesign)
