/*
 * Builds the main screen from the view model's feed, calendar, account and auth flows, plus local
 * state for the reader, the tab and the calendar filters. A receiver registered while the screen
 * is shown copies the reader service's state broadcasts into readerState, which the header shows.
 * Effects keep the reader's stored token in step with the session, and open each billing url the
 * account state offers. The scaffold body shows one tab, or the sign-in view instead of any tab.
 * Each tab adds items to a single LazyColumn. Filter edits and buttons are passed to the view
 * model through action objects, and new state flows back through the collected flows.
 */
package com.example.pluxarasquawk.ui.main

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.clerk.ui.auth.AuthView
import com.example.pluxarasquawk.auth.MobileAuth
import com.example.pluxarasquawk.data.mobile.BillingInterval
import com.example.pluxarasquawk.data.mobile.CalendarEvent
import com.example.pluxarasquawk.data.mobile.NewsItem
import com.example.pluxarasquawk.reader.HeadlineReader
import com.example.pluxarasquawk.reader.ReaderPreferences
import com.example.pluxarasquawk.theme.CriticalImpact
import com.example.pluxarasquawk.theme.Hairline
import com.example.pluxarasquawk.theme.Ink
import com.example.pluxarasquawk.theme.InkMuted
import com.example.pluxarasquawk.theme.Navy
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/** The app's screen: the brand header with the reader toggle, the three tabs and a snackbar. */
@Composable
fun SquawkApp(viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val feed = viewModel.feed.collectAsState()
    val calendar = viewModel.calendar.collectAsState()
    val account = viewModel.account.collectAsState()
    val auth = viewModel.auth.collectAsState()
    // Changed only by the state receiver. It starts from ReaderUiState's defaults until the
    // service sends its first broadcast.
    val readerState = remember { mutableStateOf(ReaderUiState()) }
    // A snapshot of the reader settings, read again whenever the session token changes.
    val readerSettings = remember { mutableStateOf(HeadlineReader.settings(context)) }
    val selectedTab = remember { mutableStateOf(AppTab.Feed) }
    // When true, the sign-in view replaces the selected tab's content. The tab itself is kept for
    // afterwards.
    val showAuthentication = remember { mutableStateOf(false) }
    // Set when starting the reader must wait for the notification permission. The launcher's
    // callback clears it.
    val startAfterPermission = remember { mutableStateOf(false) }
    // The calendar filters live here rather than in the view model. remember keeps them only while
    // this composition lasts.
    val calendarWindow = remember { mutableStateOf(CalendarWindow.All) }
    val countryPreset = remember { mutableStateOf(CountryPreset.All) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on the context, so the receiver is registered again if the context changes. It is
    // unregistered when the screen leaves composition.
    DisposableEffect(context) {
        val receiver = ReaderStateReceiver(readerState)
        // Must match the STATE_CHANGED action the reader service sends.
        val filter = IntentFilter("com.example.pluxarasquawk.reader.action.STATE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver can be marked as not exported, so broadcasts from
            // other apps cannot reach it.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // The effect's last expression is its dispose result, built from this effect scope, the
        // context and the receiver.
        UnregisterReceiverOnDispose(this, context, receiver)
    }
    // The reader's stored token follows the session each time it changes.
    LaunchedEffect(auth.value.tokenGeneration) {
        val token = MobileAuth.cachedToken()
        // A missing token clears the stored one, so the reader no longer polls with a signed-out
        // session's token.
        if (token != null) ReaderPreferences.configure(context, authToken = token) else ReaderPreferences.clearAuthToken(context)
        // Read again after the token change, so the reader is started with the current token.
        readerSettings.value = HeadlineReader.settings(context)
    }
    // Runs each time the offered url changes. A null url does nothing, and an unchanged url is not
    // opened twice, because the effect's key stays the same.
    LaunchedEffect(account.value.billingNavigationUrl) {
        val url = account.value.billingNavigationUrl ?: return@LaunchedEffect
        openExternal(context, url)
        // Consumed only after opening, so the view model knows the navigation has happened.
        viewModel.consumeBillingNavigation()
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && startAfterPermission.value) {
            startReader(context, feed.value.filters, readerSettings, scope, snackbar)
        }
        startAfterPermission.value = false
    }
    val onReaderClick = ToggleReaderAction(
        context = context,
        readerState = readerState,
        readerEntitled = account.value.entitlement?.hasCapability(READER_CAPABILITY) == true,
        scope = scope,
        notificationPermission = notificationPermission,
        selectedTab = selectedTab,
        auth = auth,
        showAuthentication = showAuthentication,
        snackbar = snackbar,
        startAfterPermission = startAfterPermission,
        feed = feed,
        readerSettings = readerSettings,
    )
    Scaffold(
        topBar = { BrandHeader(feed.value, readerState.value, Modifier.statusBarsPadding(), onReaderClick) },
        bottomBar = {
            NavigationBar(containerColor = Navy) {
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab.value == tab,
                        onClick = { selectedTab.value = tab },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // Mapping the sign-in flag to null lets one when choose between the sign-in view and
            // the three tabs.
            when (if (showAuthentication.value) null else selectedTab.value) {
                null -> signIn(showAuthentication, viewModel)
                AppTab.Feed -> feedTab(feed.value, viewModel)
                AppTab.Calendar -> calendarTab(calendar.value, calendarWindow, countryPreset, viewModel)
                AppTab.Account -> accountTab(account.value, auth.value, showAuthentication, viewModel)
            }
        }
    }
}

private fun LazyListScope.feedTab(state: FeedUiState, viewModel: MainScreenViewModel) {
    val filters = state.filters
    // Pairs each minimum with its chip label: null becomes "Any", and 3 becomes "3+".
    val impacts = listOf<Int?>(null, 1, 2, 3, 4, 5).map { it to (it?.let { "$it+" } ?: "Any") }
    item { SectionHeading("Headlines", eyebrow = "Market squawk", trailing = { RefreshButton(RefreshFeedAction(viewModel)) }) }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field shows the view model's filter value, and each keystroke goes back through
            // SetSearchAction, so the text always follows view model state.
            OutlinedTextField(filters.search, SetSearchAction(viewModel), label = { Text("Search") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Choices("Asset class", AppCatalog.assetClasses, filters.assetClass, SetAssetClassAction(viewModel))
            OutlinedTextField(filters.symbol, SetSymbolAction(viewModel), label = { Text("Symbol") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Choices("Headline impact", impacts, filters.minHeadlineImpact, SetHeadlineImpactAction(viewModel))
            Choices("Market impact", impacts, filters.minMarketImpact, SetMarketImpactAction(viewModel))
            // Chips compare language codes, so filters.language must hold a code, not a label.
            Choices("Language", AppCatalog.languages.map { it.code to it.label }, filters.language, viewModel::setLanguage)
            TextButton(onClick = ClearFiltersAction(viewModel)) { Text("Clear filters") }
        }
    }
    // An error is shown above the list without hiding any headlines already loaded.
    state.error?.let { item { Text(it, color = CriticalImpact, style = MaterialTheme.typography.bodyMedium) } }
    // Keys must be unique within the list. A LazyColumn throws if two items share an eventKey.
    items(state.items, key = { it.eventKey }) { HeadlineCard(it) }
    when {
        // While more headlines load, the progress text replaces the Load more button. With neither
        // flag set, nothing is shown.
        state.loadingMore -> item { Text("Loading more…", color = InkMuted) }
        state.hasMore -> item { OutlinedButton(onClick = LoadMoreAction(viewModel), modifier = Modifier.fillMaxWidth()) { Text("Load more") } }
    }
    // An empty list shows the loading text during a first load or a refresh, and the empty state
    // otherwise.
    if (state.items.isEmpty() && (state.initialLoading || state.refreshing)) {
        item { Text("Loading headlines…", color = InkMuted) }
    } else if (state.items.isEmpty()) {
        item { EmptyState("No headlines", "Nothing matches these filters yet. New headlines appear here as they arrive.") }
    }
}

private fun LazyListScope.calendarTab(
    state: CalendarUiState,
    window: MutableState<CalendarWindow>,
    preset: MutableState<CountryPreset>,
    viewModel: MainScreenViewModel,
) {
    // The whole calendar is a single item, and filtering runs again on each recomposition of it.
    item {
        // Captured once, so the window filter and every row's countdown use the same moment.
        val now = Instant.now()
        // A preset with null codes lets every country through. Otherwise the event's country is
        // mapped with countryCode and must be in the preset's set.
        val shown = state.events.filter { inWindow(it, window.value, now) && preset.value.codes.let { codes -> codes == null || countryCode(it.country) in codes } }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionHeading("Calendar", eyebrow = "Economic events", trailing = { RefreshButton(RefreshCalendarAction(viewModel)) })
            Choices("Window", CalendarWindow.entries.map { it to it.label }, window.value) { window.value = it }
            Choices("Countries", CountryPreset.entries.map { it to it.label }, preset.value) { preset.value = it }
            state.error?.let { Text(it, color = CriticalImpact, style = MaterialTheme.typography.bodyMedium) }
            when {
                // Filtered events are shown even while a reload runs. The loading text appears
                // only when nothing passes the filters.
                shown.isNotEmpty() -> shown.forEach { CalendarRow(it, now) }
                state.loading -> Text("Loading calendar…", color = InkMuted)
                else -> EmptyState("No events", "No scheduled releases in this window.")
            }
        }
    }
}

private fun inWindow(event: CalendarEvent, window: CalendarWindow, now: Instant): Boolean {
    // Returns before parsing, so events with an unparseable time still appear under All. Every
    // other window drops them.
    if (window == CalendarWindow.All) return true
    val time = parseInstant(event.eventTime) ?: return false
    return when (window) {
        // Compares dates in MARKET_ZONE, so events earlier today count. For example, at 12:00 an
        // event at 09:00 the same market-zone day is in Today but not in Next24Hours.
        CalendarWindow.Today -> time.atZone(MARKET_ZONE).toLocalDate() == LocalDate.now(MARKET_ZONE)
        // Both bounds are inclusive, and past events are excluded. At 12:00, an event at 12:00 the
        // next day is still inside.
        CalendarWindow.Next24Hours -> time >= now && time <= now + Duration.ofHours(24)
        CalendarWindow.Next7Days -> time >= now && time <= now + Duration.ofDays(7)
        CalendarWindow.All -> true
    }
}

/** The sign-in service's view; once it completes, the view model takes up the new session. */
private fun LazyListScope.signIn(showAuthentication: MutableState<Boolean>, viewModel: MainScreenViewModel) {
    item {
        Column {
            // The sign-in view is hidden first. The view model then picks up the new session, and
            // its auth state change drives the token effect above.
            AuthView(onAuthComplete = {
                showAuthentication.value = false
                viewModel.syncAuthentication()
            })
            // Cancel only hides the view. The session is left as it is.
            TextButton(onClick = { showAuthentication.value = false }) { Text("Cancel") }
        }
    }
}

private fun LazyListScope.accountTab(
    state: AccountUiState,
    auth: AuthUiState,
    showAuthentication: MutableState<Boolean>,
    viewModel: MainScreenViewModel,
) {
    item { SectionHeading("Account", eyebrow = "Subscription") }
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val entitlement = state.entitlement
            // The loading text shows only before any entitlement has arrived, so a refresh keeps
            // the last entitlement on screen.
            if (state.loading && entitlement == null) Text("Loading account…", color = InkMuted)
            state.error?.let { Text(it, color = CriticalImpact) }
            if (entitlement != null) {
                Text("Tier: ${entitlement.tier.uppercase()}", color = Ink, style = MaterialTheme.typography.titleMedium)
                // A positive delay is formatted with shortDelay. Zero or less reads "real time".
                Text(if (entitlement.delayedSeconds > 0) "Delay: ${shortDelay(entitlement.delayedSeconds)}" else "Delay: real time", color = InkMuted)
                entitlement.subscriptionStatus?.let { Text("Subscription: $it", color = InkMuted) }
                entitlement.currentPeriodEnd?.let {
                    // cancelAtPeriodEnd chooses the wording for the same date: "Ends" when set,
                    // "Renews" otherwise.
                    Text((if (entitlement.cancelAtPeriodEnd) "Ends " else "Renews ") + eventDate(it), color = InkMuted)
                }
                if (entitlement.checkoutEnabled) {
                    // One subscribe button is shown per interval offered. Any interval other than
                    // Year is labelled monthly.
                    entitlement.checkoutIntervals.forEach { interval ->
                        Button(onClick = { StartCheckoutAction(viewModel)(interval) }, enabled = !state.billingInProgress) {
                            Text(if (interval == BillingInterval.Year) "Subscribe yearly" else "Subscribe monthly")
                        }
                    }
                }
                if (entitlement.billingPortalEnabled) {
                    OutlinedButton(onClick = OpenBillingPortalAction(viewModel), enabled = !state.billingInProgress) { Text("Manage billing") }
                }
            }
            // Billing errors are shown even when no entitlement has loaded.
            state.billingError?.let { Text(it, color = CriticalImpact) }
            when {
                // A signed-in user sees Sign out. Otherwise Sign in appears only if sign-in is
                // available, and neither button shows when it is not.
                auth.signedIn -> OutlinedButton(onClick = SignOutAction(viewModel)) { Text("Sign out") }
                auth.available -> Button(onClick = { showAuthentication.value = true }) { Text("Sign in") }
            }
        }
    }
}

@Composable
private fun HeadlineCard(item: NewsItem) {
    Surface(color = Navy, shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, Hairline)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                ImpactBadge(item.importance, compact = true)
                ImpactBadge(item.marketImpact, prefix = "Market", compact = true)
                Spacer(Modifier.weight(1f))
                // The market-zone time and the age are both derived from visibleAt.
                Text("${marketTime(item.visibleAt)} · ${ageLabel(item.visibleAt)}", color = InkMuted, style = MaterialTheme.typography.labelSmall)
            }
            Text(item.headline, color = Ink, style = MaterialTheme.typography.titleMedium)
            // The English headline is shown only when it differs from the headline, so an English
            // item shows one line.
            if (item.englishHeadline != item.headline) Text(item.englishHeadline, color = InkMuted, style = MaterialTheme.typography.bodyMedium)
            // Asset classes come first, then symbols with accent, in one sideways-scrolling row.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item.assetClasses.forEach { TagPill(it) }
                item.symbols.forEach { TagPill(it, accent = true) }
            }
            OfficialSourceAttribution(item.source, item.url)
        }
    }
}

@Composable
private fun CalendarRow(event: CalendarEvent, now: Instant) {
    Surface(color = Navy, shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, Hairline)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(countryFlag(event.country))
                Column(Modifier.weight(1f)) {
                    Text(event.title, color = Ink, style = MaterialTheme.typography.titleMedium)
                    Text("${eventDate(event.eventTime)} · ${marketTime(event.eventTime)}", color = InkMuted, style = MaterialTheme.typography.labelSmall)
                }
                // Uses the same now as the window filter, so countdowns match which events were
                // kept.
                Text(countdownLabel(event.eventTime, now), color = InkMuted, style = MaterialTheme.typography.labelSmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                ImpactBadge(event.importance, compact = true)
                listOf("Actual" to event.actual, "Consensus" to event.consensus, "Forecast" to event.forecast, "Previous" to event.previous)
                    .forEach { (label, value) -> if (value != null) Text("$label $value", color = InkMuted, style = MaterialTheme.typography.labelSmall) }
            }
            // Passes both the source link and the calendar link to the attribution.
            OfficialSourceAttribution(event.source, event.sourceUrl, event.calendarUrl)
        }
    }
}

/** A labelled row of choices, scrolled sideways; the selected one is highlighted. */
@Composable
private fun <T> Choices(label: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Column {
        Text(label, color = InkMuted, style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Selection is plain equality, so nullable options work too. With the impact list, a
            // null filter highlights "Any".
            options.forEach { (value, text) ->
                FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(text) })
            }
        }
    }
}

@Composable
private fun RefreshButton(onClick: () -> Unit) {
    // The description names the icon-only button for accessibility services.
    IconButton(onClick = onClick) { Icon(Icons.Outlined.Refresh, contentDescription = "Refresh", tint = InkMuted) }
}
