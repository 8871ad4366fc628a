package com.example.pluxarasquawk.data.mobile

import java.util.Locale

/** Subscription billing intervals as sent to the billing API. */
enum class BillingInterval(
    val apiValue: String,
) {
    Month("month"),
    Year("year");

    companion object {
        /**
         * Trims and lowercases before matching, so " Year " resolves to Year; null or unknown
         * values return null.
         */
        fun fromApiValue(value: String?): BillingInterval? =
            entries.firstOrNull { it.apiValue == value?.trim()?.lowercase(Locale.ROOT) }
    }
}
