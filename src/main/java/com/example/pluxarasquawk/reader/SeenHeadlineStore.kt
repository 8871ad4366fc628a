/*
 * Remembers the event keys of headlines already handled, keeping at most 2048 in insertion order.
 * The keys are saved as a JSON array in the given preferences. It loads on construction. seed
 * marks headlines as seen without returning them, while takeNew returns only unseen headlines and
 * records them. Both methods are synchronized, and each trims the oldest keys and then saves.
 */
package com.example.pluxarasquawk.reader

import android.content.SharedPreferences
import com.example.pluxarasquawk.data.mobile.NewsItem
import org.json.JSONArray

internal class SeenHeadlineStore(
  private val preferences: SharedPreferences
) {
  /**
   * Insertion order means iteration starts at the oldest key, which trim relies on.
   */
  private val ids = LinkedHashSet<String>(MAX_SEEN_IDS)

  init {
    load()
  }

  @Synchronized
  fun seed(headlines: List<NewsItem>) {
    // Each key is touched, so a headline that was already seen moves to the newest end and is
    // evicted later.
    headlines.forEach { headline -> touch(headline.eventKey) }
    trim()
    persist()
  }

  @Synchronized
  fun takeNew(headlines: List<NewsItem>): List<NewsItem> {
    val freshHeadlines = buildList {
      headlines.forEach { headline ->
        if (ids.add(headline.eventKey)) {
          add(headline)
        }
      }
    }
    trim()
    persist()
    return freshHeadlines
  }

  private fun load() {
    val encoded = preferences.getString(KEY_SEEN_IDS, null) ?: return
    runCatching {
      val array = JSONArray(encoded)
      // Only the newest 2048 entries are kept; with 3000 stored, reading starts at index 952.
      val start = (array.length() - MAX_SEEN_IDS).coerceAtLeast(0)
      for (index in start until array.length()) {
        val id = array.optString(index).trim()
        if (id.isNotEmpty()) {
          ids.add(id)
        }
      }
    }.onFailure {
      // Malformed JSON drops any partially read keys and starts with an empty set.
      ids.clear()
    }
  }

  // Moves the id to the end so it is evicted last.
  private fun touch(id: String) {
    ids.remove(id)
    ids.add(id)
  }

  // Drops the oldest ids until the limit is met.
  private fun trim() {
    while (ids.size > MAX_SEEN_IDS) {
      val iterator = ids.iterator()
      if (!iterator.hasNext()) return
      iterator.next()
      iterator.remove()
    }
  }

  private fun persist() {
    val array = JSONArray()
    ids.forEach(array::put)
    preferences.edit().putString(KEY_SEEN_IDS, array.toString()).apply()
  }

  private companion object {
    const val KEY_SEEN_IDS = "seen_headline_ids_v1"
    const val MAX_SEEN_IDS = 2_048
  }
}
