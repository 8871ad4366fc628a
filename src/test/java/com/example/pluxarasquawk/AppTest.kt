/*
 * Drives MainActivity end to end under Robolectric against the newsdesk server that StandInRule
 * starts, covering the feed, filters, calendar, account, billing links and the headline reader
 * toggle. The rule at order 0 starts the server and clears the cached token before the compose
 * rule at order 1 launches the activity, so the first load already reaches the server. Tests read
 * state from the activity's MainScreenViewModel and act through compose test nodes. idleUntil
 * pumps the paused main looper while network replies arrive, and advance moves that looper's clock
 * so polls and debounces can fire. Opened links and started services are read back from
 * Robolectric shadows.
 */
package com.example.pluxarasquawk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.pluxarasquawk.auth.MobileAuth
import com.example.pluxarasquawk.ui.main.MainScreenViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of the screen, through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Order 0 makes this the outer rule: the server is up and the token cleared before the
     * activity exists, and the server stops only after the activity is torn down.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because the activity does not exist yet when the test class is built; each call
     * asks the provider, which hands back the same instance the screen uses.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[MainScreenViewModel::class.java]
    /**
     * Re-read on every access, so the idleUntil conditions below see each new feed state.
     */
    private val feed get() = viewModel.feed.value

    /**
     * Most tests start here: both the first feed page and the entitlement must have arrived before
     * the screen is in its loaded state.
     */
    private fun loaded() = idleUntil { feed.items.isNotEmpty() && viewModel.account.value.entitlement != null }

    /**
     * Takes the first match, since a label can appear on more than one node, and scrolls it into
     * view before the click.
     */
    private fun click(text: String) {
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    /** Waits for the screen to open a link outside, and gives it. */
    private fun openedUrl(): String {
        // waitForIdle runs inside the condition, so pending composition and effects settle before
        // each check for a launched activity.
        idleUntil {
            compose.waitForIdle()
            shadowOf(compose.activity).peekNextStartedActivity() != null
        }
        // nextStartedActivity consumes the recorded intent, so a second call sees only later
        // launches; the intent must be a VIEW intent, and its data string is the URL.
        return shadowOf(compose.activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!!
    }

    private fun tab(name: String) {
        // Matching the Tab role as well as the text keeps other nodes with the same text out of
        // the match.
        compose.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    private fun scrollTo(text: String) {
        // onNode requires exactly one scrollable container with a scroll-to-node action, then
        // scrolls it until a node with the text is composed.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    }

    /**
     * Goes through the Account tab's email form, then waits until the local auth state and the
     * server's entitlement both show the session.
     */
    private fun signIn(email: String) {
        tab("Account")
        click("Sign in")
        compose.onNodeWithText("Email address").performTextInput(email)
        click("Continue")
        idleUntil { viewModel.auth.value.signedIn && viewModel.account.value.entitlement?.authenticated == true }
    }

    @Test
    fun startShowsLiveFeedAndPollsOnlyInForeground() {
        loaded()
        compose.onNodeWithText("LIVE FEED").assertExists()
        // The first page holds 50 items; the leading spaces and bullet belong to the rendered
        // text, which is matched exactly.
        compose.onNodeWithText("  •  50 stories").assertExists()
        scrollTo("Fed's Powell: policy is well positioned to respond to the economic outlook")

        // This headline is added after the first load, so only a later poll can bring it in.
        standIn.newsdesk.addHeadline("live-1", "Breaking: payrolls surprise")
        // 1,100 ms of looper time is expected to cover at least one poll.
        advance(1_100)
        idleUntil { feed.items.firstOrNull()?.id == "live-1" }
        // A poll merges the new headline in front of those held.
        assertEquals(51, feed.items.size)

        // In CREATED the activity is no longer started; 3,000 ms later live-2 is still absent,
        // which shows that polling stops in the background.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        standIn.newsdesk.addHeadline("live-2", "Breaking: CPI hotter than expected")
        advance(3_000)
        assertFalse(feed.items.any { it.id == "live-2" })
    }

    @Test
    fun refreshLoadsNowAndKeepsHeadlinesWhenTheServerIsDown() {
        loaded()
        standIn.newsdesk.addHeadline("live-2", "ECB emergency meeting called")
        // Refresh fetches at once, with no clock advance needed.
        compose.onNodeWithContentDescription("Refresh").performClick()
        idleUntil { feed.items.firstOrNull()?.id == "live-2" }

        // With the server stopped, the next refresh fails; the screen must show the cached banner
        // and keep the 50 items it already holds.
        standIn.newsdesk.stop()
        compose.onNodeWithContentDescription("Refresh").performClick()
        idleUntil { feed.error != null }
        compose.onNodeWithText("RECONNECTING · CACHED").assertExists()
        compose.onNodeWithText("  •  50 stories").assertExists()
    }

    @Test
    fun loadMoreAppendsThePageAfterTheItemsHeld() {
        loaded()
        scrollTo("Load more")
        compose.onNodeWithText("Load more").performClick()
        // The server's base set has 54 headlines, so the second page brings the last 4, hasMore
        // turns false, and the id set shows that no item was repeated.
        idleUntil { feed.items.size == 54 }
        assertFalse(feed.hasMore)
        assertEquals(54, feed.items.map { it.id }.toSet().size)
    }

    @Test
    fun searchIsDebouncedAndFiltersTheFeed() {
        loaded()
        compose.onNodeWithText("Search").performTextInput("crude")
        // The filter value updates at once, before any fetch goes out.
        assertEquals("crude", feed.filters.search)
        // Polling stops so that only the debounced fetch runs.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // After 300 ms the debounced fetch has not run and the 50 items remain; after 100 ms more
        // it has run and returns the three matching items.
        advance(300)
        assertEquals(50, feed.items.size)
        advance(100)
        idleUntil { feed.items.size == 3 }
        assertTrue(feed.items.all { it.headline.contains("crude", ignoreCase = true) })
    }

    @Test
    fun filtersNarrowTheFeedAndClearingKeepsTheLanguage() {
        loaded()
        // The FX chip narrows the feed to items in the forex asset class.
        click("FX")
        idleUntil { feed.items.isNotEmpty() && feed.items.all { "forex" in it.assetClasses } }
        click("Clear filters")
        idleUntil { feed.items.size == 50 }
        click("French")
        idleUntil { feed.items.map { it.id } == listOf("n901") }
        scrollTo("ECB: euro area industrial production falls 0.5%")
        // Clear filters resets the other filters but keeps the language, so the single French item
        // stays.
        click("Clear filters")
        idleUntil { !feed.refreshing }
        assertEquals("fr", feed.filters.language)
        assertEquals(listOf("n901"), feed.items.map { it.id })
        // The view-model setters change the same filters without the UI; the lowercase symbol
        // still finds the two matching items.
        viewModel.setLanguage("en")
        viewModel.setSymbol("nvda")
        idleUntil { feed.items.map { it.id } == listOf("n004", "n050") }
        viewModel.setHeadlineImpact(4)
        idleUntil { feed.items.map { it.id } == listOf("n050") }
        viewModel.setSymbol("")
        // Clearing the symbol while a market impact of 5 and a headline impact of 4 are set leaves
        // nothing. The empty-state text is checked only after both refreshing and initial loading
        // are over.
        viewModel.setMarketImpact(5)
        idleUntil { feed.items.isEmpty() && !feed.refreshing && !feed.initialLoading }
        compose.onNodeWithText("No headlines").assertExists()
    }

    @Test
    fun headlineCardShowsBadgesTagsAndOpensItsSource() {
        loaded()
        scrollTo("Fed's Powell: policy is well positioned to respond to the economic outlook")
        // These badges appear on many cards, so onFirst only requires that some card shows each
        // one.
        compose.onAllNodesWithText("HIGH").onFirst().assertExists()
        compose.onAllNodesWithText("MARKET MEDIUM").onFirst().assertExists()
        compose.onAllNodesWithText("SPY").onFirst().assertExists()
        compose.onAllNodesWithText("3m ago", substring = true).onFirst().assertExists()
        // Tapping the source label must open its link through a VIEW intent.
        compose.onAllNodesWithText("Federal Reserve").onFirst().performClick()
        assertEquals("https://www.federalreserve.gov/newsevents.htm", openedUrl())
    }

    @Test
    fun calendarIsSortedAndFilteredByWindowAndCountry() {
        // Events load without the Calendar tab being open, so their time order is checked on the
        // view-model state first.
        idleUntil { viewModel.calendar.value.events.isNotEmpty() }
        val times = viewModel.calendar.value.events.map { it.eventTime }
        assertEquals(times.sorted(), times)
        tab("Calendar")
        compose.onNodeWithText("US CPI y/y").assertExists()
        compose.onNodeWithText("Consensus 2.9%").assertExists()
        // A changed lastUpdated shows that refresh fetched again, even when the events come back
        // the same.
        val updated = viewModel.calendar.value.lastUpdated
        compose.onNodeWithContentDescription("Refresh").performClick()
        idleUntil { viewModel.calendar.value.lastUpdated != updated }
        // The 24h window hides the payrolls event. Adding G3 keeps the Japanese event but drops
        // the UK one. With 7 days, payrolls and the ECB decision return while the Australian event
        // stays hidden.
        click("24h")
        compose.onNodeWithText("US Nonfarm Payrolls").assertDoesNotExist()
        compose.onNodeWithText("Japan Tankan Large Manufacturers Index").assertExists()
        click("G3")
        compose.onNodeWithText("Japan Tankan Large Manufacturers Index").assertExists()
        compose.onNodeWithText("UK GDP m/m").assertDoesNotExist()
        click("7 days")
        compose.onNodeWithText("Australia Employment Change").assertDoesNotExist()
        compose.onNodeWithText("US Nonfarm Payrolls").assertExists()
        compose.onNodeWithText("ECB Interest Rate Decision").assertExists()
    }

    @Test
    fun signInAndOutFollowTheSession() {
        loaded()
        tab("Account")
        // Before sign-in the entitlement is the anonymous free tier.
        compose.onNodeWithText("Tier: FREE").assertExists()
        signIn("ana@example.com")
        assertEquals("user_ana", viewModel.account.value.entitlement?.userId)
        // The session token the server issues starts with sess. followed by the user id.
        assertTrue(MobileAuth.cachedToken()!!.startsWith("sess.user_ana."))
        click("Sign out")
        idleUntil { !viewModel.auth.value.signedIn && viewModel.account.value.entitlement?.authenticated == false }
        // Signing out removes the cached token as well as the session state.
        assertEquals(null, MobileAuth.cachedToken())
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun checkoutOpensTheSessionLinkOrFallsBackToTheWebPage() {
        loaded()
        tab("Account")
        // With no session, monthly checkout opens the settings page under the API base URL and
        // shows a notice.
        click("Subscribe monthly")
        assertEquals(BuildConfig.API_BASE_URL + "/settings", openedUrl())
        compose.onNodeWithText("A current account session is required for in-app checkout. Opening web billing instead.").assertExists()

        // After sign-in, yearly checkout opens the server's https session URL ending in
        // ?interval=year; opening it does not change the free tier.
        signIn("ben@example.com")
        click("Subscribe yearly")
        val url = openedUrl()
        assertTrue(url, url.startsWith("https://") && url.endsWith("?interval=year"))
        assertEquals("free", viewModel.account.value.entitlement?.tier)
    }

    @Test
    fun billingPortalOpensForAPaidUser() {
        // Marked paid before sign-in, so the entitlement fetched after sign-in already shows an
        // active subscription.
        standIn.newsdesk.markPaid("user_cy")
        loaded()
        signIn("cy@example.com")
        compose.onNodeWithText("Subscription: active").assertExists()
        click("Manage billing")
        assertTrue(openedUrl().startsWith("https://billing.newsdesk.example/portal/"))
    }

    @Test
    fun readerToggleSendsAFreeUserToSignInThenToTheAccountTab() {
        loaded()
        // Not entitled and signed out, the toggle opens the sign-in form, as toggleReader does
        // when auth is available but no one is signed in.
        compose.onNodeWithContentDescription("Start headline reader").performClick()
        compose.onNodeWithText("Email address").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        signIn("dee@example.com")
        tab("Feed")
        // Signed in but still free, the toggle switches to the Account tab instead, and no reader
        // service is started in either case.
        compose.onNodeWithContentDescription("Start headline reader").performClick()
        compose.onNodeWithText("Tier: FREE").assertExists()
        assertEquals(null, shadowOf(compose.activity.application).nextStartedService)
    }

    @Test
    fun readerToggleAsksForNotificationsThenStartsForAPaidUser() {
        standIn.newsdesk.markPaid("user_eve")
        loaded()
        signIn("eve@example.com")
        // This asset class must reach the reader's stored settings through startReader.
        viewModel.setAssetClass("rates")
        idleUntil { feed.items.all { "rates" in it.assetClasses } }
        // The test expects toggleReader to request the notification permission before starting the
        // reader.
        compose.onNodeWithContentDescription("Start headline reader").performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        shadowOf(compose.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The granted result goes back through the activity; the started START service and the
        // snackbar show that the reader then started.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val started = shadowOf(compose.activity.application).nextStartedService
        assertEquals("com.example.pluxarasquawk.reader.action.START", started.action)
        compose.onNodeWithText("Reader started", substring = true).assertExists()
        // startReader wrote the current filters and the cached session token into the reader
        // settings.
        val settings = com.example.pluxarasquawk.reader.HeadlineReader.settings(compose.activity)
        assertEquals("rates", settings.assetClass)
        assertEquals(MobileAuth.cachedToken(), settings.authToken)

        // A running state broadcast makes the screen's reader state running, so the toggle becomes
        // Pause, and toggleReader sends PAUSE.
        compose.activity.sendBroadcast(
            Intent("com.example.pluxarasquawk.reader.action.STATE_CHANGED").setPackage(compose.activity.packageName).putExtra("state", "running"),
        )
        compose.onNodeWithContentDescription("Pause headline reader").performClick()
        assertEquals("com.example.pluxarasquawk.reader.action.PAUSE", shadowOf(compose.activity.application).nextStartedService.action)
    }
}
