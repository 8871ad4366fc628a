/*
 * Each constant carries a display label, which differs from its name only for the two rolling
 * windows.
 */
package com.example.pluxarasquawk.ui.main

// Calendar window presets.
enum class CalendarWindow(val label: String) {
    Today("Today"),
    Next24Hours("24h"),
    Next7Days("7 days"),
    All("All"),
}
