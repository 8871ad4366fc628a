package com.example.pluxarasquawk.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.example.pluxarasquawk.theme.electricCyan

/**
 * Centered wave glyph tinted electric cyan.
 */
internal val WaveGlyph: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // contentDescription is null, so accessibility services skip this icon; the glyph is
        // decorative and callers must label any meaning it carries themselves.
        Icon(
            imageVector = Icons.Outlined.GraphicEq,
            contentDescription = null,
            tint = electricCyan
        )
    }
}
