/*
 * Holds the main screen's feed, calendar, account and auth state as StateFlows and fills them from
 * MobileApiClient calls launched in viewModelScope. While the app is in the foreground, a polling
 * loop refreshes the feed on every tick and refreshes the calendar, entitlement and auth token on
 * longer multiples of that tick. Each data kind has its own Mutex, so only one fetch per kind runs
 * at a time, while fetches of different kinds overlap. Clerk auth changes clear or refresh the
 * token and reload data, and every feed fetch drops responses whose filters no longer match.
 */
package com.example.pluxarasquawk.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.clerk.api.Clerk
import com.example.pluxarasquawk.BuildConfig
import com.example.pluxarasquawk.auth.MobileAuth
import com.example.pluxarasquawk.data.mobile.BillingInterval
import com.example.pluxarasquawk.data.mobile.BillingSession
import com.example.pluxarasquawk.data.mobile.MobileApiClient
import com.example.pluxarasquawk.data.mobile.MobileApiConfig
import com.example.pluxarasquawk.data.mobile.MobileApiException
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainScreenViewModel : ViewModel() {
    private val api = MobileApiClient(
        config = MobileApiConfig(baseUrl = BuildConfig.API_BASE_URL),
        bearerTokenProvider = MobileAuth::cachedToken,
    )
    /**
     * One lock per data kind means a feed poll never blocks a calendar or entitlement fetch, and
     * the reverse holds too.
     */
    private val feedMutex = Mutex()
    private val calendarMutex = Mutex()
    private val accountMutex = Mutex()

    private val _feed = MutableStateFlow(FeedUiState())
    val feed = _feed.asStateFlow()

    private val _calendar = MutableStateFlow(CalendarUiState())
    val calendar = _calendar.asStateFlow()

    private val _account = MutableStateFlow(AccountUiState())
    val account = _account.asStateFlow()

    private val _auth = MutableStateFlow(AuthUiState())
    internal val auth = _auth.asStateFlow()

    /**
     * foregroundJob is the polling loop started by onForeground. searchJob is the pending
     * debounced search fetch, and every newer filter or search change cancels it.
     */
    private var foregroundJob: Job? = null
    private var searchJob: Job? = null

    init {
        if (MobileAuth.available) {
            // combine emits whenever either the initialized flag or the user changes, so a
            // sign-in, a sign-out or a late initialization each runs this block with the latest
            // pair.
            combine(Clerk.isInitialized, Clerk.userFlow) { initialized, user -> initialized to user }
                .onEach { (initialized, user) ->
                    if (!initialized) {
                        // Until Clerk has initialized, the user is neither initialized nor signed in.
                        _auth.value = _auth.value.copy(
                            initialized = false,
                            signedIn = false,
                        )
                        return@onEach
                    }
                    // For a signed-out user, the cached token is dropped and tokenGeneration is
                    // bumped so observers see the change, and then all data is reloaded.
                    if (user == null) {
                        MobileAuth.clearToken()
                        _auth.value = _auth.value.copy(
                            initialized = true,
                            signedIn = false,
                            refreshing = false,
                            tokenGeneration = _auth.value.tokenGeneration + 1,
                            error = null,
                        )
                        refreshAll()
                        return@onEach
                    }
                    // For a signed-in user, a fresh token is requested, and data reloads only if
                    // that refresh returns a token.
                    syncAuthenticationInternal(refreshData = true)
                }
                .launchIn(viewModelScope)
        }
    }

    fun onForeground() {
        // A call while the loop is still active returns at once, so only one polling loop exists.
        if (foregroundJob?.isActive == true) return
        foregroundJob = viewModelScope.launch {
            // Auth is synced without its own reload because refreshAll follows right after.
            // refreshAll runs even if the token refresh failed.
            syncAuthenticationInternal(refreshData = false)
            refreshAll()
            var sinceRefreshSeconds = 0
            // Each pass counts one tick of FEED_POLL_INTERVAL_MILLIS (1 s), so the counter equals
            // seconds only at that interval. The calendar refreshes at ticks 60, 120 and so on,
            // the entitlement at 300, and the token at 45, 90 and so on. At tick 180 both the
            // calendar (180 % 60) and the token (180 % 45) fire. The loop ends only when
            // onBackground or onCleared cancels it.
            while (true) {
                delay(FEED_POLL_INTERVAL_MILLIS)
                fetchFeed(replace = false, showProgress = false)
                sinceRefreshSeconds += 1
                if (sinceRefreshSeconds % CALENDAR_REFRESH_SECONDS == 0) fetchCalendar(showProgress = false)
                if (sinceRefreshSeconds % ENTITLEMENT_REFRESH_SECONDS == 0) fetchEntitlement(showProgress = false)
                if (sinceRefreshSeconds % AUTH_TOKEN_REFRESH_SECONDS == 0) syncAuthenticationInternal(refreshData = false)
            }
        }
    }

    fun onBackground() {
        // Cancelling stops the loop at its next suspension point, and clearing the reference lets
        // the next onForeground start a new loop.
        foregroundJob?.cancel()
        foregroundJob = null
    }

    /**
     * Three separate coroutines keep a slow or failing fetch from holding up the others. The
     * calendar and account show a spinner only when they have nothing to show yet, so a reload
     * after sign-in or sign-out keeps existing content visible.
     */
    fun refreshAll() {
        viewModelScope.launch { fetchFeed(replace = true, showProgress = true) }
        viewModelScope.launch { fetchCalendar(showProgress = _calendar.value.events.isEmpty()) }
        viewModelScope.launch { fetchEntitlement(showProgress = _account.value.entitlement == null) }
    }

    fun syncAuthentication() {
        viewModelScope.launch { syncAuthenticationInternal(refreshData = true) }
    }

    fun signOut() {
        viewModelScope.launch {
            MobileAuth.signOut()
            MobileAuth.clearToken()
            // initialized and signedIn are read back from MobileAuth rather than set to fixed
            // values.
            _auth.value = _auth.value.copy(
                initialized = MobileAuth.initialized,
                signedIn = MobileAuth.signedIn,
                refreshing = false,
                tokenGeneration = _auth.value.tokenGeneration + 1,
                error = null,
            )
            refreshAll()
        }
    }

    fun startCheckout(interval: BillingInterval) {
        // Checkout and the billing portal share startBillingSession and differ only in which
        // session the API creates.
        startBillingSession { api.createCheckoutSession(interval) }
    }

    fun openBillingPortal() {
        startBillingSession(api::createBillingPortalSession)
    }

    fun consumeBillingNavigation() {
        // Clearing the URL after it has been acted on keeps a later collection of the state from
        // opening the same URL again.
        _account.value = _account.value.copy(billingNavigationUrl = null)
    }

    fun refreshFeed() {
        viewModelScope.launch { fetchFeed(replace = true, showProgress = true) }
    }

    fun refreshCalendar() {
        viewModelScope.launch { fetchCalendar(showProgress = true) }
    }

    fun loadMore() {
        // This is checked before launching and outside feedMutex, to ignore calls while a page is
        // loading or after the server has reported no more items.
        if (_feed.value.loadingMore || !_feed.value.hasMore) return
        viewModelScope.launch {
            feedMutex.withLock {
                // While feedMutex is held, no other feed fetch can change items, so this snapshot
                // is still current when the page merges. Filters can still change meanwhile,
                // because the setters write them without the lock.
                val state = _feed.value
                _feed.value = state.copy(loadingMore = true, error = null)
                runCatching {
                    api.fetchFeed(state.filters.query(PAGE_SIZE, state.items.size))
                }.onSuccess { response ->
                    if (_feed.value.filters != state.filters) {
                        // The page belongs to outdated filters; drop it but end the loading state.
                        _feed.value = _feed.value.copy(loadingMore = false)
                        return@onSuccess
                    }
                    // Held items come first, so for a duplicate eventKey the copy already on
                    // screen wins. The polling merge in fetchFeed does the reverse.
                    val merged = (state.items + response.items).distinctBy { it.eventKey }
                    _feed.value = _feed.value.copy(
                        items = merged,
                        loadingMore = false,
                        tier = response.tier,
                        delayedSeconds = response.delayedSeconds,
                        serverTime = response.serverTime,
                        hasMore = response.hasMore,
                        lastUpdated = Instant.now(),
                    )
                }.onFailure { error ->
                    _feed.value = _feed.value.copy(loadingMore = false, error = error.userFacingMessage())
                }
            }
        }
    }

    fun setSearch(value: String) {
        // The filters change at once, so a fetch already running for the old text has its response
        // dropped. Each call restarts the 350 ms timer, so typing three letters within that time
        // yields a single fetch for the final text.
        _feed.value = _feed.value.copy(filters = _feed.value.filters.copy(search = value))
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(FILTER_DEBOUNCE_MILLIS)
            fetchFeed(replace = true, showProgress = true)
        }
    }

    /**
     * Unlike search, these setters fetch at once, without a debounce.
     */
    fun setAssetClass(value: String) = updateFilters { copy(assetClass = value) }
    fun setSymbol(value: String) = updateFilters { copy(symbol = value) }
    fun setHeadlineImpact(value: Int?) = updateFilters { copy(minHeadlineImpact = value) }
    fun setMarketImpact(value: Int?) = updateFilters { copy(minMarketImpact = value) }
    fun setLanguage(value: String) = updateFilters { copy(language = value) }
    fun clearFilters() {
        val language = _feed.value.filters.language
        // Resets every filter except language to the FeedFilters defaults.
        _feed.value = _feed.value.copy(filters = FeedFilters(language = language))
        searchJob?.cancel()
        viewModelScope.launch { fetchFeed(replace = true, showProgress = true) }
    }

    private fun updateFilters(transform: FeedFilters.() -> FeedFilters) {
        _feed.value = _feed.value.copy(filters = _feed.value.filters.transform())
        // Cancelling searchJob stops a pending debounced fetch. The fetch launched here already
        // reads the full filters, search text included.
        searchJob?.cancel()
        viewModelScope.launch { fetchFeed(replace = true, showProgress = true) }
    }

    private suspend fun fetchFeed(replace: Boolean, showProgress: Boolean) {
        // tryLock makes a poll tick skip, not wait, when another feed fetch holds the lock, so
        // overlapping polls are dropped rather than queued. A replacing fetch (refresh, filter or
        // search change) waits its turn, as loadMore does: the running request may be for filters
        // that are no longer current, and its response is then dropped.
        if (!feedMutex.tryLock()) {
            if (!replace) return
            feedMutex.lock()
        }
        try {
            // The filters are captured before the request, so the response can be checked against
            // the filters current when it arrives.
            val filters = _feed.value.filters
            // With no items yet, the state shows a first load. With items, it shows a refresh over
            // the existing list.
            if (showProgress) {
                _feed.value = _feed.value.copy(
                    initialLoading = _feed.value.items.isEmpty(),
                    refreshing = _feed.value.items.isNotEmpty(),
                    error = null,
                )
            }
            runCatching { api.fetchFeed(filters.query(PAGE_SIZE)) }
                .onSuccess { response ->
                    if (_feed.value.filters != filters) return@onSuccess
                    val items = if (replace) {
                        response.items
                    } else {
                        (response.items + _feed.value.items).distinctBy { it.eventKey }.take(MAX_RETAINED_HEADLINES)
                    }
                    _feed.value = _feed.value.copy(
                        items = items,
                        initialLoading = false,
                        refreshing = false,
                        error = null,
                        tier = response.tier,
                        delayedSeconds = response.delayedSeconds,
                        serverTime = response.serverTime,
                        hasMore = response.hasMore,
                        lastUpdated = Instant.now(),
                    )
                }
                .onFailure { error ->
                    _feed.value = _feed.value.copy(
                        initialLoading = false,
                        refreshing = false,
                        error = error.userFacingMessage(),
                    )
                }
        } finally {
            feedMutex.unlock()
        }
    }

    private suspend fun fetchCalendar(showProgress: Boolean) {
        // Unlike the feed, a busy calendar lock always skips, so refreshCalendar during a running
        // fetch does nothing.
        if (!calendarMutex.tryLock()) return
        try {
            if (showProgress) _calendar.value = _calendar.value.copy(loading = true, error = null)
            // Up to 300 events are fetched, sorted locally by event time.
            runCatching { api.fetchCalendar(limit = 300) }
                .onSuccess { events ->
                    _calendar.value = CalendarUiState(
                        events = events.sortedWith(EventTimeComparator()),
                        loading = false,
                        lastUpdated = Instant.now(),
                    )
                }
                .onFailure { error ->
                    _calendar.value = _calendar.value.copy(loading = false, error = error.userFacingMessage())
                }
        } finally {
            calendarMutex.unlock()
        }
    }

    private suspend fun fetchEntitlement(showProgress: Boolean) {
        if (!accountMutex.tryLock()) return
        try {
            if (showProgress) _account.value = _account.value.copy(loading = true, error = null)
            runCatching { api.fetchEntitlement() }
                .onSuccess { entitlement ->
                    _account.value = _account.value.copy(entitlement = entitlement, loading = false, error = null)
                }
                .onFailure { error ->
                    _account.value = _account.value.copy(loading = false, error = error.userFacingMessage())
                }
        } finally {
            accountMutex.unlock()
        }
    }

    /**
     * Any failing step falls back to the web settings page instead of ending with only an error.
     */
    private fun startBillingSession(request: suspend () -> BillingSession) {
        // Each run ends with billingInProgress cleared, either by the success branch or by
        // useWebBillingFallback.
        if (_account.value.billingInProgress) return
        viewModelScope.launch {
            _account.value = _account.value.copy(billingInProgress = true, billingError = null, billingNavigationUrl = null)
            if (!MobileAuth.signedIn) {
                useWebBillingFallback("A current account session is required for in-app checkout.")
                return@launch
            }
            if (ensureBillingToken() == null) {
                useWebBillingFallback("A current account session is required for in-app checkout.")
                return@launch
            }
            runCatching { request() }
                .recoverCatching { error ->
                    // An expired session gets one retry with a freshly issued token.
                    if (error is MobileApiException && error.statusCode == 401) {
                        MobileAuth.refreshToken() ?: throw error
                        request()
                    } else {
                        throw error
                    }
                }
                .onSuccess { response ->
                    if (response.url.isSecureExternalUrl()) {
                        _account.value = _account.value.copy(
                            billingInProgress = false,
                            billingNavigationUrl = response.url,
                            billingError = null,
                        )
                    } else {
                        useWebBillingFallback("The billing service returned an invalid checkout link.")
                    }
                }
                .onFailure {
                    useWebBillingFallback("In-app billing is temporarily unavailable.")
                }
        }
    }

    /**
     * A blank cached token counts as missing, so a refresh is tried. A null result means no token
     * could be obtained.
     */
    private suspend fun ensureBillingToken(): String? =
        MobileAuth.cachedToken()?.takeIf { it.isNotBlank() } ?: MobileAuth.refreshToken()

    private fun useWebBillingFallback(message: String) {
        _account.value = _account.value.copy(
            billingInProgress = false,
            billingNavigationUrl = webSettingsUrl(),
            billingError = "$message Opening web billing instead.",
        )
    }

    /**
     * trimEnd strips every trailing slash, so "x/" and "x//" both give "x/settings".
     */
    private fun webSettingsUrl(): String = BuildConfig.API_BASE_URL.trimEnd('/') + "/settings"

    private suspend fun syncAuthenticationInternal(refreshData: Boolean) {
        // This returns without touching auth while Clerk is unavailable or not yet initialized.
        if (!MobileAuth.available || !Clerk.isInitialized.value) return
        if (Clerk.userFlow.value == null) {
            MobileAuth.clearToken()
            _auth.value = _auth.value.copy(
                initialized = true,
                signedIn = false,
                refreshing = false,
                tokenGeneration = _auth.value.tokenGeneration + 1,
            )
            return
        }
        // refreshing is raised before the suspending refresh, so the state shows it for the whole
        // call.
        _auth.value = _auth.value.copy(
            initialized = true,
            signedIn = true,
            refreshing = true,
            error = null,
        )
        val refreshed = MobileAuth.refreshToken()
        // tokenGeneration is bumped after every attempt, whether or not it succeeds. A null token
        // sets an error while signedIn stays true.
        _auth.value = _auth.value.copy(
            initialized = true,
            signedIn = true,
            refreshing = false,
            tokenGeneration = _auth.value.tokenGeneration + 1,
            error = if (refreshed == null) "Unable to refresh the account session" else null,
        )
        // Data reloads only for a real token and only when the caller asked. The poll loop and
        // onForeground pass false.
        if (refreshed != null && refreshData) refreshAll()
    }

    override fun onCleared() {
        // The poll loop is stopped before the ViewModel is torn down.
        onBackground()
        super.onCleared()
    }

    /**
     * A null or blank exception message falls back to a fixed generic text.
     */
    private fun Throwable.userFacingMessage(): String = message?.takeIf { it.isNotBlank() }
        ?: "Unable to reach the Pluxara feed"

    private companion object {
        /**
         * Page size for loadMore and for every first-page fetch, polls included.
         */
        const val PAGE_SIZE = 50
        /**
         * Cap applied only by polling merges. Replacing fetches and loadMore pages are not trimmed
         * here.
         */
        const val MAX_RETAINED_HEADLINES = 150
        const val FEED_POLL_INTERVAL_MILLIS = 1_000L
        const val CALENDAR_REFRESH_SECONDS = 60
        const val ENTITLEMENT_REFRESH_SECONDS = 300
        const val AUTH_TOKEN_REFRESH_SECONDS = 45
        /**
         * Quiet time after the last search keystroke before a fetch runs.
         */
        const val FILTER_DEBOUNCE_MILLIS = 350L
    }
}
