package com.example.pluxarasquawk.data.mobile

/** App-facing calendar entry. */
data class CalendarEvent(
    val id: String,
    val title: String,
    val country: String?,
    val category: String?,
    val eventTime: String,
    val previous: String?,
    val consensus: String?,
    val forecast: String?,
    val teForecast: String?,
    val actual: String?,
    val importance: Int,
    val currency: String?,
    val unit: String?,
    val reference: String?,
    val ticker: String?,
    val lastUpdate: String?,
    val assetClasses: List<String>,
    val symbols: List<String>,
    val source: String?,
    val sourceUrl: String?,
    val calendarUrl: String?,
)
