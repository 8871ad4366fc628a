/*
 * Initializes the Clerk SDK when the process starts, using the app's colour palette and a 14dp
 * corner radius. Initialization is skipped entirely when the publishable key compiled into
 * BuildConfig is blank.
 */
package com.example.pluxarasquawk

import android.app.Application
import androidx.compose.ui.unit.dp
import com.clerk.api.Clerk
import com.clerk.api.ui.ClerkColors
import com.clerk.api.ui.ClerkDesign
import com.clerk.api.ui.ClerkTheme
import com.example.pluxarasquawk.theme.CriticalImpact
import com.example.pluxarasquawk.theme.DeepNavy
import com.example.pluxarasquawk.theme.ElectricCyan
import com.example.pluxarasquawk.theme.Hairline
import com.example.pluxarasquawk.theme.Ink
import com.example.pluxarasquawk.theme.InkMuted
import com.example.pluxarasquawk.theme.Navy
import com.example.pluxarasquawk.theme.Positive

class PluxaraApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // With no key, Clerk is never initialized, so MobileAuth.initialized stays false, signOut
        // returns false and refreshToken returns null.
        if (BuildConfig.CLERK_PUBLISHABLE_KEY.isBlank()) {
            return
        }

        // Maps the app's theme colours onto Clerk's UI slots; text on primary-coloured controls
        // uses the same dark navy as the background.
        val colors = ClerkColors(
            primary = ElectricCyan,
            background = DeepNavy,
            input = Navy,
            danger = CriticalImpact,
            success = Positive,
            foreground = Ink,
            mutedForeground = InkMuted,
            primaryForeground = DeepNavy,
            inputForeground = Ink,
            neutral = InkMuted,
            border = Hairline,
            ring = ElectricCyan,
            muted = Navy,
            shadow = Navy,
            accentForeground = Ink,
        )
        val design = ClerkDesign(
            radius = 14.dp,
        )

        Clerk.initialize(
            this,
            BuildConfig.CLERK_PUBLISHABLE_KEY,
            theme = ClerkTheme(colors = colors, design = design),
        )
    }
}
