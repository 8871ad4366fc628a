package com.example.pluxarasquawk.ui.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.pluxarasquawk.BuildConfig
import com.example.pluxarasquawk.auth.MobileAuth
import com.example.pluxarasquawk.reader.HeadlineReader
import com.example.pluxarasquawk.reader.ReaderPreferences
import com.example.pluxarasquawk.reader.ReaderSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The entitlement capability that lets a user run the headline reader. */
internal const val READER_CAPABILITY = "headline_reader"

/**
 * Running pauses and paused resumes. A stopped reader starts only for an entitled user, after the
 * notification permission on Android 13+; others are sent to sign-in or the Account tab.
 */
internal fun toggleReader(
    context: Context,
    readerState: MutableState<ReaderUiState>,
    readerEntitled: Boolean,
    scope: CoroutineScope,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    selectedTab: MutableState<AppTab>,
    auth: State<AuthUiState>,
    showAuthentication: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    startAfterPermission: MutableState<Boolean>,
    feed: State<FeedUiState>,
    readerSettings: MutableState<ReaderSettings>,
) {
    // Only running and paused return early; any other state, stopped or one not listed, goes on to
    // the start path below.
    when (readerState.value.state) {
        "running" -> return HeadlineReader.pause(context)
        "paused" -> return HeadlineReader.resume(context)
    }
    // A signed-out user gets the sign-in sheet when sign-in is available. Everyone else, including
    // a signed-in user without the capability, goes to the Account tab.
    if (!readerEntitled) {
        if (auth.value.available && !auth.value.signedIn) {
            showAuthentication.value = true
        } else {
            selectedTab.value = AppTab.Account
        }
        return
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that the check
    // is skipped and the reader starts at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        // This is set before the request so that the permission result can start the reader once
        // it is granted.
        startAfterPermission.value = true
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return
    }
    startReader(context, feed.value.filters, readerSettings, scope, snackbar)
}

/** Points the reader at the current feed filters and session, then starts it. */
internal fun startReader(
    context: Context,
    filters: FeedFilters,
    readerSettings: MutableState<ReaderSettings>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    // Preferences are written before start, so the reader's first poll uses these filters and the
    // current token.
    ReaderPreferences.configure(
        context,
        apiBaseUrl = BuildConfig.API_BASE_URL,
        // A blank token removes the stored one.
        authToken = MobileAuth.cachedToken().orEmpty(),
        language = filters.language,
        minImportance = filters.minHeadlineImpact ?: ReaderPreferences.DEFAULT_MIN_IMPORTANCE,
        search = filters.search,
        assetClass = filters.assetClass,
        symbol = filters.symbol,
        minMarketImpact = filters.minMarketImpact,
        clearMinMarketImpact = filters.minMarketImpact == null,
    )
    HeadlineReader.start(context)
    // The settings are read back after start, so the UI shows what the reader stored rather than
    // what was passed in.
    readerSettings.value = HeadlineReader.settings(context)
    scope.launch { showReaderStartedSnackbar(snackbar) }
}
