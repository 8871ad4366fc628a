/*
 * Immutable calendar screen state; the defaults start in loading with no events, no error and no
 * update time.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.CalendarEvent
import java.time.Instant

data class CalendarUiState(
    val events: List<CalendarEvent> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val lastUpdated: Instant? = null,
)
