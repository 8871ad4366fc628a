/*
 * Exercises MobileApiClient against the newsdesk server, plus the query-building and JSON-parsing
 * rules it uses. The first two tests send real requests inside runBlocking: feed filtering and
 * paging, the calendar, and how the bearer token shapes entitlement, checkout and errors. The last
 * two call FeedQuery, MobileApiConfig and MobileJsonParsers directly. They pin the query-string
 * encoding, the range checks, and how the parsers treat aliases, numbers sent as strings, and
 * incomplete entries.
 */
package com.example.pluxarasquawk.data.mobile

import com.example.pluxarasquawk.BuildConfig
import com.example.pluxarasquawk.StandInRule
import com.example.pluxarasquawk.ui.main.FeedFilters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MobileApiClientTest {
    @get:Rule
    val standIn = StandInRule()

    private val config = MobileApiConfig(BuildConfig.API_BASE_URL)

    /**
     * Casts whatever the block threw to MobileApiException; if the block does not throw, the cast
     * of null fails the test.
     */
    private fun failure(block: suspend () -> Unit): MobileApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as MobileApiException

    @Test
    fun feedIsFilteredAndPagedByTheQueryThatFiltersBuild() = runBlocking {
        val client = MobileApiClient(config)
        // The uppercase RATES still matches the lowercase rates class, and both impact floors are
        // inclusive (at least 3).
        val rates = client.fetchFeed(FeedFilters(assetClass = "RATES", minHeadlineImpact = 3, minMarketImpact = 3).query())
        assertTrue(rates.items.isNotEmpty())
        assertTrue(rates.items.all { "rates" in it.assetClasses && it.importance >= 3 && it.marketImpact >= 3 })
        assertEquals(listOf("n012"), client.fetchFeed(FeedFilters(search = "PBOC", symbol = "usdcnh").query()).items.map { it.id })

        // With 54 items in total, the page at offset 50 holds the last 4, with hasMore false and
        // no nextOffset; the first page points on to offset 50.
        val last = client.fetchFeed(FeedFilters().query(limit = 50, offset = 50))
        assertEquals(4, last.items.size)
        assertFalse(last.hasMore)
        assertNull(last.nextOffset)
        assertEquals(50, client.fetchFeed(FeedFilters().query()).nextOffset)

        // The calendar comes back in time order, cut to the requested 3 events.
        val events = client.fetchCalendar(limit = 3)
        assertEquals(listOf("US CPI y/y", "US Nonfarm Payrolls", "ECB Interest Rate Decision"), events.map { it.title })
        assertEquals("227K", events[1].previous)
    }

    @Test
    fun entitlementAndBillingFollowTheBearerToken() = runBlocking {
        val anonymous = MobileApiClient(config).fetchEntitlement()
        assertFalse(anonymous.authenticated)
        assertFalse(anonymous.hasCapability("headline_reader"))
        // Checkout without a bearer token fails with no HTTP status.
        val noBearer = failure { MobileApiClient(config).createCheckoutSession(BillingInterval.Month) }
        assertNull(noBearer.statusCode)

        val signedIn = MobileApiClient(config, "sess.user_zed.7")
        assertEquals("user_zed", signedIn.fetchEntitlement().userId)
        assertTrue(signedIn.createCheckoutSession(BillingInterval.Year).url.startsWith("https://"))
        // Marking the user paid turns the same token's entitlement into pro, with the reader
        // capability and the billing portal.
        standIn.newsdesk.markPaid("user_zed")
        val paid = signedIn.fetchEntitlement()
        assertEquals("pro", paid.tier)
        assertTrue(paid.hasCapability("headline_reader") && paid.billingPortalEnabled)

        // A rejected token gives an HTTP error whose status code is 401 and whose message starts
        // with that status.
        standIn.newsdesk.rejectToken("sess.user_zed.7")
        val expired = failure { signedIn.fetchEntitlement() }
        assertEquals(401, expired.statusCode)
        assertTrue(expired.isHttpError)
        assertTrue(expired.message!!.startsWith("API request failed with HTTP 401: "))

        // With the server down there is no status code, only the fixed message about getting no
        // response.
        standIn.newsdesk.stop()
        val down = failure { MobileApiClient(config).fetchFeed() }
        assertNull(down.statusCode)
        assertEquals("API request failed before a response was received", down.message)
    }

    @Test
    fun queryRulesDropEmptyValuesAndRejectOutOfRangeOnes() {
        // Values are trimmed, spaces become %20 while ~ stays, the symbol is uppercased,
        // assetClass All and unset filters are left out, and limit and offset come first.
        assertEquals(
            "limit=50&offset=0&q=a%20b~&symbol=SPY&min_importance=2&language=fr",
            FeedQuery(q = " a b~ ", assetClass = "All", symbol = " spy", minHeadlineImpact = 2, language = "fr").toQueryString(),
        )
        // Blank search and language are dropped, and an offset of 10,000 is still accepted.
        assertEquals("limit=1&offset=10000", FeedQuery(q = " ", language = " ", limit = 1, offset = 10_000).toQueryString())
        // A limit of 151, a negative offset and a market impact of 0 are each rejected with
        // IllegalArgumentException when the query is built.
        listOf({ FeedQuery(limit = 151) }, { FeedQuery(offset = -1) }, { FeedQuery(minMarketImpact = 0) }).forEach {
            assertTrue(runCatching(it).exceptionOrNull() is IllegalArgumentException)
        }
        assertTrue(runCatching { MobileApiConfig("ftp://host") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun parsersTakeAliasesAndDefaults() {
        // delayedSeconds -5 reads as 0, the string yes as true, englishHeadline as the headline,
        // importance 3.7 as 3, and marketImpact 9 as Critical. The entry with no id is dropped.
        val feed = MobileJsonParsers.parseFeed(
            """{"delayedSeconds":-5,"hasMore":"yes","items":[{"id":"1","englishHeadline":"Hi","importance":"3.7","marketImpact":9},{"headline":"no id"}]}""",
        )
        val item = feed.items.single()
        assertEquals(0, feed.delayedSeconds)
        assertTrue(feed.hasMore)
        assertEquals("Hi", item.headline)
        assertEquals(3, item.importance)
        assertEquals("Critical", item.marketImpactLabel)
        assertFalse(item.isDelayed)

        // checkout_enabled with no interval list gives Month only; the capability value 1 counts
        // as true, and maybe is dropped.
        val entitlement = MobileJsonParsers.parseEntitlement("""{"checkout_enabled":true,"capabilities":{"a":"1","b":"maybe"}}""")
        assertEquals(listOf(BillingInterval.Month), entitlement.checkoutIntervals)
        assertEquals(mapOf("a" to true), entitlement.capabilities)
        // Interval names are trimmed and read without regard to case; the two year entries
        // collapse into one, and week is dropped.
        assertEquals(
            listOf(BillingInterval.Year),
            MobileJsonParsers.parseEntitlement("""{"checkoutIntervals":["Year "," year","week"]}""").checkoutIntervals,
        )

        // An event with no time is dropped. The events wrapper and event_time are accepted, and
        // the id is built from time, country and title.
        assertEquals(1, MobileJsonParsers.parseCalendar("""[{"title":"CPI","eventTime":"2026-01-01T00:00:00Z"},{"title":"no time"}]""").size)
        assertEquals("calendar:t:US:GDP", MobileJsonParsers.parseCalendar("""{"events":[{"title":"GDP","event_time":"t","country":"US"}]}""").single().id)
    }
}
