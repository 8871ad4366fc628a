/*
 * Turns mobile API JSON text into feed, news item, calendar, entitlement and billing session
 * models using org.json. Each public parser builds a JSONObject or JSONArray, then reads fields
 * through the lenient extension readers at the bottom. Those readers usually try a snake_case name
 * before a camelCase alias, and they accept strings, numbers or booleans wherever these can be
 * converted. Missing or unreadable optional fields fall back to defaults or null, and list entries
 * that lack required fields are dropped, while the single-object parsers throw JSONException
 * instead.
 */
package com.example.pluxarasquawk.data.mobile

import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object MobileJsonParsers {
    /**
     * A negative delay is clamped to 0, and a positive delay marks as delayed every item that has
     * no is_delayed flag of its own. Limit and offset are clamped, so a limit of 500 becomes 150
     * and a missing limit becomes 50. A negative next_offset is treated as absent.
     */
    fun parseFeed(json: String): FeedResponse {
        val response = JSONObject(json)
        val delayedSeconds = response.intValue("delayed_seconds", "delayedSeconds")
            ?.coerceAtLeast(0) ?: 0
        // Non-object entries and items missing an id or headline are skipped rather than failing
        // the whole feed.
        val items = response.arrayValue("items").objects()
            .mapNotNull { it.toNewsItem(defaultDelayed = delayedSeconds > 0) }
            .toList()

        return FeedResponse(
            items = items,
            tier = response.stringValue("tier") ?: "free",
            delayedSeconds = delayedSeconds,
            languageCode = response.stringValue("language_code", "languageCode") ?: "en",
            limit = response.intValue("limit")?.coerceIn(1, 150) ?: 50,
            offset = response.intValue("offset")?.coerceIn(0, 10_000) ?: 0,
            hasMore = response.booleanValue("has_more", "hasMore") ?: false,
            nextOffset = response.intValue("next_offset", "nextOffset")?.takeIf { it >= 0 },
            serverTime = response.stringValue("server_time", "serverTime"),
        )
    }

    /**
     * Unlike parseFeed, a missing id or headline is an error here, and an item without is_delayed
     * is not delayed.
     */
    fun parseNewsItem(json: String): NewsItem =
        JSONObject(json).toNewsItem(defaultDelayed = false)
            ?: throw JSONException("News item is missing an id or headline")

    /**
     * Accepts a bare array or an object wrapping one under items or events. The format is chosen
     * from the first non-whitespace character, and an object with neither key yields an empty
     * list.
     */
    fun parseCalendar(json: String): List<CalendarEvent> {
        val events = when {
            json.trimStart().startsWith("[") -> JSONArray(json)
            json.trimStart().startsWith("{") -> JSONObject(json).arrayValue("items", "events")
            else -> throw JSONException("Calendar response must be a JSON array or object")
        }
        return events.objects().mapNotNull { it.toCalendarEvent() }.toList()
    }

    fun parseCalendarEvent(json: String): CalendarEvent =
        JSONObject(json).toCalendarEvent()
            ?: throw JSONException("Calendar event is missing a title or event time")

    fun parseEntitlement(json: String): Entitlement {
        val response = JSONObject(json)
        // Only capability values readable as booleans are kept, so "maybe" drops that key while
        // "yes" and 1 become true.
        val capabilities = buildMap {
            response.objectValue("capabilities")?.let { values ->
                for (key in values.keys()) {
                    values.booleanValue(key)?.let { put(key, it) }
                }
            }
        }

        val checkoutEnabled = response.booleanValue("checkout_enabled", "checkoutEnabled") ?: false
        // An array is mapped entry by entry, dropping unrecognised values and duplicates. A single
        // string gives at most one interval. An absent or null field falls back to monthly only
        // when checkout is enabled, and any other type gives no intervals.
        val checkoutIntervals = when (
            val rawIntervals = response.value("checkout_intervals", "checkoutIntervals")
        ) {
            is JSONArray -> buildList {
                for (index in 0 until rawIntervals.length()) {
                    BillingInterval.fromApiValue(rawIntervals.optString(index, null))
                        ?.let(::add)
                }
            }.distinct()
            is String -> listOfNotNull(BillingInterval.fromApiValue(rawIntervals))
            null -> if (checkoutEnabled) listOf(BillingInterval.Month) else emptyList()
            else -> emptyList()
        }

        // introOfferEligible stays null when the field is absent, whereas the other flags default
        // to false.
        return Entitlement(
            userId = response.stringValue("user_id", "userId") ?: "anonymous",
            tier = response.stringValue("tier") ?: "free",
            delayedSeconds = response.intValue("delayed_seconds", "delayedSeconds")
                ?.coerceAtLeast(0) ?: 0,
            capabilities = capabilities,
            authenticated = response.booleanValue("authenticated") ?: false,
            subscriptionStatus = response.stringValue("subscription_status", "subscriptionStatus"),
            cancelAtPeriodEnd = response.booleanValue(
                "cancel_at_period_end",
                "cancelAtPeriodEnd",
            ) ?: false,
            currentPeriodEnd = response.stringValue("current_period_end", "currentPeriodEnd"),
            checkoutEnabled = checkoutEnabled,
            checkoutIntervals = checkoutIntervals,
            introOfferEligible = response.booleanValue(
                "intro_offer_eligible",
                "introOfferEligible",
            ),
            billingPortalEnabled = response.booleanValue(
                "billing_portal_enabled",
                "billingPortalEnabled",
            ) ?: false,
            authProvider = response.stringValue("auth_provider", "authProvider"),
            authSignInUrl = response.stringValue("auth_sign_in_url", "authSignInUrl"),
            authSignUpUrl = response.stringValue("auth_sign_up_url", "authSignUpUrl"),
        )
    }

    /**
     * A missing or blank url throws, because stringValue turns blank text into null.
     */
    fun parseBillingSession(json: String): BillingSession = BillingSession(
        url = JSONObject(json).stringValue("url")
            ?: throw JSONException("Billing session is missing a URL"),
    )

    private fun JSONObject.toNewsItem(defaultDelayed: Boolean): NewsItem? {
        val id = stringValue("id") ?: return null
        // Headline and englishHeadline fall back to each other, so an item that has either one
        // gets both set.
        val headline = stringValue("headline")
            ?: stringValue("english_headline", "englishHeadline")
            ?: return null
        val englishHeadline = stringValue("english_headline", "englishHeadline") ?: headline
        // Time fields chain their fallbacks. receivedAt is received_at, else source_time, else an
        // empty string. sourceTime is source_time, else published_at, else receivedAt, and
        // visibleAt is visible_at, else sourceTime. An item with only published_at therefore gets
        // an empty receivedAt, but sourceTime and visibleAt both equal published_at.
        val receivedAt = stringValue("received_at", "receivedAt")
            ?: stringValue("source_time", "sourceTime")
            .orEmpty()
        val sourceTime = stringValue("source_time", "sourceTime")
            ?: stringValue("published_at", "publishedAt")
            ?: receivedAt
        // Out-of-range impact is clamped, so 9 becomes 5 and, when no label is sent, is labelled
        // Critical. A missing impact defaults to 2, labelled Normal.
        val marketImpact = intValue("market_impact", "marketImpact")?.coerceIn(1, 5)
            ?: 2

        return NewsItem(
            id = id,
            headline = headline,
            englishHeadline = englishHeadline,
            languageCode = stringValue("language_code", "languageCode") ?: "en",
            translationAvailable = booleanValue(
                "translation_available",
                "translationAvailable",
            ) ?: false,
            publishedAt = stringValue("published_at", "publishedAt"),
            receivedAt = receivedAt,
            sourceTime = sourceTime,
            visibleAt = stringValue("visible_at", "visibleAt") ?: sourceTime,
            isDelayed = booleanValue("is_delayed", "isDelayed") ?: defaultDelayed,
            importance = intValue("importance")?.coerceIn(1, 5) ?: 2,
            marketImpact = marketImpact,
            marketImpactLabel = stringValue(
                "market_impact_label",
                "marketImpactLabel",
            ) ?: impactLabel(marketImpact),
            assetClasses = stringList("asset_classes", "assetClasses"),
            symbols = stringList("symbols"),
            topics = stringList("topics"),
            duplicateGroupId = stringValue("duplicate_group_id", "duplicateGroupId"),
            source = stringValue("source"),
            url = stringValue("url"),
        )
    }

    /**
     * Title and event time are required. Without an id, one is built from time, country and title,
     * so title CPI with no country gives calendar:<eventTime>::CPI.
     */
    private fun JSONObject.toCalendarEvent(): CalendarEvent? {
        val title = stringValue("title") ?: return null
        val eventTime = stringValue("event_time", "eventTime") ?: return null
        return CalendarEvent(
            id = stringValue("id") ?: "calendar:$eventTime:${stringValue("country").orEmpty()}:$title",
            title = title,
            country = stringValue("country"),
            category = stringValue("category"),
            eventTime = eventTime,
            previous = stringValue("previous"),
            consensus = stringValue("consensus"),
            forecast = stringValue("forecast"),
            teForecast = stringValue("te_forecast", "teForecast"),
            actual = stringValue("actual"),
            importance = intValue("importance")?.coerceIn(1, 5) ?: 2,
            currency = stringValue("currency"),
            unit = stringValue("unit"),
            reference = stringValue("reference"),
            ticker = stringValue("ticker"),
            lastUpdate = stringValue("last_update", "lastUpdate"),
            assetClasses = stringList("asset_classes", "assetClasses"),
            symbols = stringList("symbols"),
            source = stringValue("source"),
            sourceUrl = stringValue("source_url", "sourceUrl"),
            calendarUrl = stringValue("calendar_url", "calendarUrl"),
        )
    }

    /**
     * Values 1 and 2, including the default of 2, map to Normal.
     */
    private fun impactLabel(value: Int): String = when (value) {
        5 -> "Critical"
        4 -> "High"
        3 -> "Medium"
        else -> "Normal"
    }
}

/**
 * Returns the value of the first listed name that is present and not JSON null, so earlier names
 * take precedence over aliases.
 */
internal fun JSONObject.value(vararg names: String): Any? {
    for (name in names) {
        if (!has(name) || isNull(name)) continue
        val candidate = opt(name)
        if (candidate == null || candidate == JSONObject.NULL) continue
        return candidate
    }
    return null
}

/**
 * Strings are trimmed and blank text becomes null, while numbers and booleans become their text,
 * so 42 gives "42". Because value() has already picked the first non-null name, a blank first
 * field yields null without trying the alias.
 */
internal fun JSONObject.stringValue(vararg names: String): String? =
    when (val raw = value(*names)) {
        is String -> raw.trim().takeIf(String::isNotEmpty)
        is Number, is Boolean -> raw.toString().trim().takeIf(String::isNotEmpty)
        else -> null
    }

/**
 * Fractions are truncated toward zero, so 3.7 and "3.7" both give 3, while non-numeric strings
 * give null.
 */
internal fun JSONObject.intValue(vararg names: String): Int? =
    when (val raw = value(*names)) {
        is Number -> raw.toInt()
        is String -> raw.trim().let { wholeNumber ->
            wholeNumber.toIntOrNull() ?: wholeNumber.toDoubleOrNull()?.toInt()
        }
        else -> null
    }

/**
 * A number is true when its integer part is non-zero, so 0.5 is false. Strings accept 1/0,
 * true/false and yes/no in any case, and anything else gives null.
 */
internal fun JSONObject.booleanValue(vararg names: String): Boolean? =
    when (val raw = value(*names)) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> when (raw.trim().lowercase(Locale.ROOT)) {
            "1", "true", "yes" -> true
            "0", "false", "no" -> false
            else -> null
        }
        else -> null
    }

/**
 * A missing or non-array value yields an empty array, so callers can iterate without null checks.
 */
internal fun JSONObject.arrayValue(vararg names: String): JSONArray =
    value(*names) as? JSONArray ?: JSONArray()

internal fun JSONObject.objectValue(vararg names: String): JSONObject? =
    value(*names) as? JSONObject

/**
 * Only string entries are kept, trimmed and non-blank. The LinkedHashSet drops duplicates while
 * keeping first-seen order, so ["FX", " FX ", 3] gives [FX], and a lone string becomes a
 * one-element list.
 */
internal fun JSONObject.stringList(vararg names: String): List<String> {
    val values = LinkedHashSet<String>()
    when (val raw = value(*names)) {
        is JSONArray -> {
            for (index in 0 until raw.length()) {
                (raw.opt(index) as? String)?.trim()?.takeIf(String::isNotEmpty)?.let(values::add)
            }
        }
        is String -> raw.trim().takeIf(String::isNotEmpty)?.let(values::add)
    }
    return values.toList()
}

/**
 * Lazily yields only the object entries, skipping nulls, strings, numbers and nested arrays.
 */
internal fun JSONArray.objects(): Sequence<JSONObject> = sequence {
    for (index in 0 until length()) (opt(index) as? JSONObject)?.let { yield(it) }
}
