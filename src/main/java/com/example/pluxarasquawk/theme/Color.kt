/*
 * Shared colour constants for the app theme, each a fully opaque 0xAARRGGBB value with alpha FF;
 * Theme.kt maps most of them onto Material colour roles.
 */
package com.example.pluxarasquawk.theme

import androidx.compose.ui.graphics.Color

val Night = Color(0xFF020612)
val DeepNavy = Color(0xFF050B1B)
val Navy = Color(0xFF081127)
val RaisedNavy = Color(0xFF0C1833)
val Hairline = Color(0xFF17284A)
val ElectricCyan = Color(0xFF18E8FF)
val SignalBlue = Color(0xFF2D63FF)
val SoftBlue = Color(0xFF82B7FF)
val Ink = Color(0xFFF4F8FF)
val InkMuted = Color(0xFFA7B5CE)
val InkFaint = Color(0xFF657493)
val Positive = Color(0xFF39E79B)
val MediumImpact = Color(0xFFF6C85F)
val HighImpact = Color(0xFFFF9D4D)
val CriticalImpact = Color(0xFFFF4F73)
