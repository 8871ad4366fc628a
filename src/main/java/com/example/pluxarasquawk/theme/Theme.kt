/*
 * Builds one dark Material 3 colour scheme and wraps content in MaterialTheme with it and the
 * custom Typography.
 */
package com.example.pluxarasquawk.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left unset here, such as onTertiary or onError, take the darkColorScheme defaults. Only
 * the listed roles use the palette.
 */
private val PluxaraColors = darkColorScheme(
    primary = ElectricCyan,
    onPrimary = Night,
    primaryContainer = ColorTokens.CyanContainer,
    onPrimaryContainer = ElectricCyan,
    secondary = SignalBlue,
    onSecondary = Ink,
    secondaryContainer = ColorTokens.BlueContainer,
    onSecondaryContainer = SoftBlue,
    tertiary = Positive,
    background = Night,
    onBackground = Ink,
    surface = DeepNavy,
    onSurface = Ink,
    surfaceVariant = Navy,
    onSurfaceVariant = InkMuted,
    outline = Hairline,
    error = CriticalImpact,
)

/**
 * Always applies the dark scheme. It takes no light or dynamic-colour parameter.
 */
@Composable
fun PluxaraSquawkTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = PluxaraColors,
        typography = Typography,
        content = content,
    )
}
