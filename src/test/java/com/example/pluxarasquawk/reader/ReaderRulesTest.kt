/*
 * Checks the reader's stored-settings rules and the seen-headline memory against real
 * SharedPreferences under Robolectric. ReaderPreferences.configure trims, normalizes and clamps
 * each value it is given and keeps the stored value of any it is not given. SeenHeadlineStore
 * returns only unseen headlines, in input order, and keeps what it has seen in the preferences.
 */
package com.example.pluxarasquawk.reader

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.pluxarasquawk.data.mobile.MobileJsonParsers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun preferencesClampWhatIsStoredAndKeepWhatIsNotPassed() {
        // Each value here is out of range or untidy: importance 9 reads as 5, a 300-character
        // search as 240 characters, a blank asset class as all, the symbol as spy, market impact 0
        // as 1, rate 3 as 2 and volume -1 as 0.
        ReaderPreferences.configure(
            app, apiBaseUrl = " http://127.0.0.1:1 ", authToken = " tok ", language = "en_US", minImportance = 9,
            search = "x".repeat(300), assetClass = " ", symbol = " spy ", minMarketImpact = 0,
            speechRate = 3f, speechVolume = -1f, pollIntervalMillis = 10,
        )
        // Written straight to the preferences, past configure, to show that reading also clamps:
        // 60,000 comes back as 30,000. The configure call that follows changes only the language,
        // and the other values survive it.
        ReaderPreferences.preferences(app).edit().putLong(ReaderPreferences.KEY_POLL_INTERVAL_MILLIS, 60_000).apply()
        ReaderPreferences.configure(app, language = "")
        val settings = ReaderPreferences.read(app)
        assertEquals("http://127.0.0.1:1", settings.apiBaseUrl)
        assertEquals("tok", settings.authToken)
        assertEquals("en", settings.language)
        assertEquals(5, settings.minImportance)
        assertEquals(240, settings.search.length)
        assertEquals("all", settings.assetClass)
        assertEquals("spy", settings.symbol)
        assertEquals(1, settings.minMarketImpact)
        assertEquals(2f, settings.speechRate)
        assertEquals(0f, settings.speechVolume)
        assertEquals(30_000L, settings.pollIntervalMillis)

        // clearMinMarketImpact removes the stored floor, and pt_BR is stored as pt-BR.
        ReaderPreferences.configure(app, clearMinMarketImpact = true, language = "pt_BR")
        ReaderPreferences.clearAuthToken(app)
        val cleared = ReaderPreferences.read(app)
        assertNull(cleared.minMarketImpact)
        assertNull(cleared.authToken)
        assertEquals("pt-BR", cleared.language)
    }

    @Test
    fun seenStoreReturnsOnlyNewHeadlinesInOrderAndRemembersTheNewest2048() {
        val preferences = ReaderPreferences.preferences(app)
        // A null group becomes a JSON null for duplicate_group_id.
        fun item(id: String, group: String? = null) =
            MobileJsonParsers.parseNewsItem("""{"id":"$id","headline":"h $id","duplicate_group_id":${group?.let { "\"$it\"" }}}""")
        val store = SeenHeadlineStore(preferences)
        store.seed(listOf(item("a"), item("b")))
        // a was seeded, c and d are new, and c2 is dropped because its duplicate group c was taken
        // earlier in the same call.
        assertEquals(listOf("c", "d"), store.takeNew(listOf(item("a"), item("c"), item("d"), item("c2", group = "c"))).map { it.id })
        // A fresh store over the same preferences still knows b and d.
        assertEquals(emptyList<String>(), SeenHeadlineStore(preferences).takeNew(listOf(item("b"), item("d"))).map { it.id })

        // 2,048 new ids push out the oldest, so after reloading, a is new again while n1 and n2
        // are still remembered.
        store.takeNew((1..2_048).map { item("n$it") })
        val reloaded = SeenHeadlineStore(preferences)
        assertEquals(listOf("a"), reloaded.takeNew(listOf(item("a"), item("n1"), item("n2"))).map { it.id })
    }
}
