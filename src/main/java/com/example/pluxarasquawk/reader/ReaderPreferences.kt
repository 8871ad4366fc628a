/*
 * Keeps the reader's configuration in one private SharedPreferences file and turns it into a
 * ReaderSettings snapshot. configure writes only the arguments that are not null, trimming,
 * shortening or clamping each one. read applies the same limits again, so a value stored by other
 * means still comes back in range. The enabled and paused runtime flags are written together
 * through setRuntimeState. Every write ends in apply(), which updates memory at once and saves to
 * disk asynchronously.
 */
package com.example.pluxarasquawk.reader

import android.content.Context
import android.content.SharedPreferences

object ReaderPreferences {
  const val PREFERENCES_NAME = "pluxara_headline_reader"

  const val KEY_API_BASE_URL = "api_base_url"
  const val KEY_AUTH_TOKEN = "auth_token"
  const val KEY_LANGUAGE = "language"
  const val KEY_MIN_IMPORTANCE = "min_importance"
  const val KEY_SEARCH = "feed_search"
  const val KEY_ASSET_CLASS = "feed_asset_class"
  const val KEY_SYMBOL = "feed_symbol"
  const val KEY_MIN_MARKET_IMPACT = "feed_min_market_impact"
  const val KEY_SPEECH_RATE = "speech_rate"
  const val KEY_SPEECH_VOLUME = "speech_volume"
  const val KEY_POLL_INTERVAL_MILLIS = "poll_interval_millis"
  const val KEY_ENABLED = "reader_enabled"
  const val KEY_PAUSED = "reader_paused"

  /**
   * Search text and symbol are cut to these lengths with take() on both write and read.
   */
  private const val MAX_FILTER_LENGTH = 240
  private const val MAX_SYMBOL_LENGTH = 40
  const val DEFAULT_LANGUAGE = "en"
  const val DEFAULT_MIN_IMPORTANCE = 1
  const val DEFAULT_SPEECH_RATE = 1f
  const val DEFAULT_SPEECH_VOLUME = 0.85f
  const val DEFAULT_POLL_INTERVAL_MILLIS = 1_000L
  /**
   * Poll intervals are clamped into 750..30000 ms; for example, 200 reads back as 750 and 60000 as
   * 30000.
   */
  private const val MIN_POLL_INTERVAL_MILLIS = 750L
  private const val MAX_POLL_INTERVAL_MILLIS = 30_000L

  /**
   * Uses the application context so no Activity is held. The same name and mode give every caller
   * the same shared store.
   */
  fun preferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  fun read(context: Context): ReaderSettings = read(preferences(context))

  /**
   * A missing URL gives an empty string, and a blank or missing token gives null. Importance is
   * clamped to 1..5, so a stored 9 reads as 5, and a blank asset class reads as "all".
   */
  internal fun read(preferences: SharedPreferences): ReaderSettings {
    val apiBaseUrl = preferences.getString(KEY_API_BASE_URL, "").orEmpty().trim()
    val authToken = preferences.getString(KEY_AUTH_TOKEN, null)?.trim()?.takeIf { it.isNotEmpty() }
    val language = normalizeLanguage(preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE))
    val minImportance = preferences.getInt(KEY_MIN_IMPORTANCE, DEFAULT_MIN_IMPORTANCE).coerceIn(1, 5)
    val search = preferences.getString(KEY_SEARCH, "").orEmpty().trim().take(MAX_FILTER_LENGTH)
    val assetClass = preferences.getString(KEY_ASSET_CLASS, "all").orEmpty().trim().ifBlank { "all" }
    val symbol = preferences.getString(KEY_SYMBOL, "").orEmpty().trim().take(MAX_SYMBOL_LENGTH)
    // The default 0, or any stored value outside 1..5, becomes null here rather than being
    // clamped.
    val minMarketImpact = preferences.getInt(KEY_MIN_MARKET_IMPACT, 0).takeIf { it in 1..5 }
    // Speech rate is held to 0.5..2 and volume to 0..1.
    val speechRate = preferences.getFloat(KEY_SPEECH_RATE, DEFAULT_SPEECH_RATE).coerceIn(0.5f, 2f)
    val speechVolume = preferences.getFloat(KEY_SPEECH_VOLUME, DEFAULT_SPEECH_VOLUME).coerceIn(0f, 1f)
    val pollInterval = preferences
      .getLong(KEY_POLL_INTERVAL_MILLIS, DEFAULT_POLL_INTERVAL_MILLIS)
      .coerceIn(MIN_POLL_INTERVAL_MILLIS, MAX_POLL_INTERVAL_MILLIS)
    val enabled = preferences.getBoolean(KEY_ENABLED, false)
    val paused = preferences.getBoolean(KEY_PAUSED, false)

    return ReaderSettings(
      apiBaseUrl = apiBaseUrl,
      authToken = authToken,
      language = language,
      minImportance = minImportance,
      search = search,
      assetClass = assetClass,
      symbol = symbol,
      minMarketImpact = minMarketImpact,
      speechRate = speechRate,
      speechVolume = speechVolume,
      pollIntervalMillis = pollInterval,
      enabled = enabled,
      paused = paused
    )
  }

  /**
   * A null argument leaves its key untouched. A blank authToken removes the stored token instead
   * of saving an empty one.
   */
  fun configure(
    context: Context,
    apiBaseUrl: String? = null,
    authToken: String? = null,
    language: String? = null,
    minImportance: Int? = null,
    search: String? = null,
    assetClass: String? = null,
    symbol: String? = null,
    minMarketImpact: Int? = null,
    clearMinMarketImpact: Boolean = false,
    speechRate: Float? = null,
    speechVolume: Float? = null,
    pollIntervalMillis: Long? = null
  ) {
    val editor = preferences(context).edit()
    apiBaseUrl?.let { editor.putString(KEY_API_BASE_URL, it.trim()) }
    authToken?.let { value ->
      if (value.isBlank()) {
        editor.remove(KEY_AUTH_TOKEN)
      } else {
        editor.putString(KEY_AUTH_TOKEN, value.trim())
      }
    }
    language?.let { editor.putString(KEY_LANGUAGE, normalizeLanguage(it)) }
    minImportance?.let { editor.putInt(KEY_MIN_IMPORTANCE, it.coerceIn(1, 5)) }
    search?.let { editor.putString(KEY_SEARCH, it.trim().take(MAX_FILTER_LENGTH)) }
    assetClass?.let { editor.putString(KEY_ASSET_CLASS, it.trim().ifBlank { "all" }) }
    symbol?.let { editor.putString(KEY_SYMBOL, it.trim().take(MAX_SYMBOL_LENGTH)) }
    when {
      minMarketImpact != null -> editor.putInt(KEY_MIN_MARKET_IMPACT, minMarketImpact.coerceIn(1, 5))
      clearMinMarketImpact -> editor.remove(KEY_MIN_MARKET_IMPACT)
    }
    speechRate?.let { editor.putFloat(KEY_SPEECH_RATE, it.coerceIn(0.5f, 2f)) }
    speechVolume?.let { editor.putFloat(KEY_SPEECH_VOLUME, it.coerceIn(0f, 1f)) }
    pollIntervalMillis?.let {
      editor.putLong(
        KEY_POLL_INTERVAL_MILLIS,
        it.coerceIn(MIN_POLL_INTERVAL_MILLIS, MAX_POLL_INTERVAL_MILLIS)
      )
    }
    // All the puts and removes above are applied together in this single edit.
    editor.apply()
  }

  fun clearAuthToken(context: Context) {
    preferences(context).edit().remove(KEY_AUTH_TOKEN).apply()
  }

  /**
   * Both flags go in one edit, so they are always stored as a pair.
   */
  internal fun setRuntimeState(preferences: SharedPreferences, enabled: Boolean, paused: Boolean) {
    preferences
      .edit()
      .putBoolean(KEY_ENABLED, enabled)
      .putBoolean(KEY_PAUSED, paused)
      .apply()
  }

  /**
   * For example, " en_US " becomes "en-US". An empty value, or one longer than 35 characters,
   * becomes "en".
   */
  private fun normalizeLanguage(value: String?): String =
    value
      .orEmpty()
      .trim()
      .replace('_', '-')
      .takeIf { it.isNotEmpty() && it.length <= 35 }
      ?: DEFAULT_LANGUAGE
}
