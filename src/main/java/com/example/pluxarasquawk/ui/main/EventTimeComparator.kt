/*
 * Orders calendar events by eventTime, earliest first, through compareValues; if eventTime can be
 * null, null times sort first.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.CalendarEvent

internal class EventTimeComparator : Comparator<CalendarEvent> {
    override fun compare(a: CalendarEvent, b: CalendarEvent): Int = compareValues(a.eventTime, b.eventTime)
}
