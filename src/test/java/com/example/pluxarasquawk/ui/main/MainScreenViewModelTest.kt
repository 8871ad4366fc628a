package com.example.pluxarasquawk.ui.main

import com.clerk.api.Clerk
import com.example.pluxarasquawk.StandInRule
import com.example.pluxarasquawk.auth.MobileAuth
import com.example.pluxarasquawk.data.mobile.BillingInterval
import com.example.pluxarasquawk.idleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenViewModelTest {
    @get:Rule
    val standIn = StandInRule()

    private fun signedIn(email: String): MainScreenViewModel {
        val viewModel = MainScreenViewModel()
        idleUntil { viewModel.auth.value.initialized }
        assertFalse(viewModel.auth.value.signedIn)
        // Signs in through Clerk rather than through the view model, so the wait that follows
        // checks that the view model's auth state picks up the session by itself.
        runBlocking { Clerk.auth.signIn(email) }
        idleUntil { viewModel.auth.value.signedIn && !viewModel.auth.value.refreshing }
        return viewModel
    }

    @Test
    fun authStateFollowsSignInAndSignOut() {
        val viewModel = signedIn("fay@example.com")
        val generation = viewModel.auth.value.tokenGeneration
        assertTrue(MobileAuth.cachedToken()!!.startsWith("sess.user_fay."))
        viewModel.signOut()
        idleUntil { !viewModel.auth.value.signedIn && viewModel.auth.value.tokenGeneration > generation }
        assertTrue(viewModel.auth.value.initialized)
        assertNull(MobileAuth.cachedToken())
    }

    @Test
    fun billingRetriesOnceWithANewTokenAfterA401() {
        val viewModel = signedIn("gus@example.com")
        val stale = MobileAuth.cachedToken()!!
        standIn.newsdesk.rejectToken(stale)
        viewModel.startCheckout(BillingInterval.Month)
        idleUntil { viewModel.account.value.billingNavigationUrl != null }
        assertTrue(viewModel.account.value.billingNavigationUrl!!.startsWith("https://billing.newsdesk.example/checkout/"))
        assertNull(viewModel.account.value.billingError)
        assertNotEquals(stale, MobileAuth.cachedToken())
    }
}
