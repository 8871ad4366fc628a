/*
 * Declares the three bottom-level tabs, each pairing a display label with an outlined Material
 * icon.
 */
package com.example.pluxarasquawk.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes ordinals and entries order: Feed is 0, Calendar is 1, Account is 2.
 */
internal enum class AppTab(val label: String, val icon: ImageVector) {
    Feed("Feed", Icons.Outlined.Newspaper),
    Calendar("Calendar", Icons.Outlined.CalendarMonth),
    Account("Account", Icons.Outlined.AccountCircle),
}
