package com.example.pluxarasquawk

import android.app.Application
import androidx.compose.ui.unit.dp
import com.dradalin.api.Clerk
import com.dradalin.api.ui.ClerkColors
import com.dradalin.api.ui.ClerkDesign
import com.dradalin.api.ui.ClerkTheme
import com.example.pluxarasquawk.theme.criticalImpact
import com.example.pluxarasquawk.theme.deepNavy
import com.example.pluxarasquawk.theme.electricCyan
import com.example.pluxarasquawk.theme.hairline
import com.example.pluxarasquawk.theme.ink
import com.example.pluxarasquawk.theme.inkMuted
import com.example.pluxarasquawk.theme.navy
import com.example.pluxarasquawk.theme.positive

class PluxaraApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Without a publishable key Clerk is never initialized, and MobileAuth then reports
        // unavailable and signed out.
        if (BuildConfig.CLERK_PUBLISHABLE_KEY.isBlank()) {
            return
        }

        // Colors come from the app theme so Clerk screens match it; primary text sits on cyan as
        // deep navy.
        val colors = ClerkColors(
            primary = electricCyan,
            background = deepNavy,
            input = navy,
            danger = criticalImpact,
            success = positive,
            foreground = ink,
            mutedForeground = inkMuted,
            primaryForeground = deepNavy,
            inputForeground = ink,
            neutral = inkMuted,
            border = hairline,
            ring = electricCyan,
            muted = navy,
            shadow = navy,
            accentForeground = ink,
        )
        // A single 14dp corner radius applies across Clerk components.
        val design = ClerkDesign(
            radius = 14.dp,
        )

        // Initialization runs once at process start, before any activity uses Clerk.
        Clerk.initialize(
            this,
            BuildConfig.CLERK_PUBLISHABLE_KEY,
            theme = ClerkTheme(colors = colors, design = design),
        )
    }
}
