package com.example.pluxarasquawk.data.mobile

import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the first listed key that holds a non-null value, so callers can pass alias keys in
 * priority order. An explicit JSON null is skipped like a missing key.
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

internal fun JSONObject.stringValue(vararg names: String): String? =
    when (val raw = value(*names)) {
        is String -> raw.trim().takeIf(String::isNotEmpty)
        is Number, is Boolean -> raw.toString().trim().takeIf(String::isNotEmpty)
        else -> null
    }

/**
 * A fractional string such as "3.7" falls back to Double and truncates to 3. An unparseable string
 * gives null.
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
 * Any nonzero number is true. Strings outside the six listed words give null rather than false.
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

internal fun JSONObject.arrayValue(vararg names: String): JSONArray =
    value(*names) as? JSONArray ?: JSONArray()

internal fun JSONObject.objectValue(vararg names: String): JSONObject? =
    value(*names) as? JSONObject

/**
 * A LinkedHashSet drops duplicates but keeps first-seen order. Non-string array entries are
 * ignored, and a bare string becomes a one-item list.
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

internal fun JSONArray.objects(): Sequence<JSONObject> = sequence {
    for (index in 0 until length()) (opt(index) as? JSONObject)?.let { yield(it) }
}
