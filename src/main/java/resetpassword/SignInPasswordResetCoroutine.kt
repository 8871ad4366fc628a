/*
 * Resets the sign-in's password and passes the outcome to the view model on the main dispatcher. A
 * success goes to ApplySignInResult, while a failure is logged first and then handed to
 * ReportSignInFailure.
 */
package resetpassword

import com.clerk.api.log.ClerkLog
import com.clerk.api.network.serialization.ClerkResult
import com.clerk.api.network.serialization.errorMessage
import com.clerk.api.signin.SignIn
import com.clerk.api.signin.resetPassword
import com.clerk.ui.signin.password.reset.ResetPasswordViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignInPasswordResetCoroutine(
  signIn: SignIn,
  newPassword: String,
  signOutOfOtherSessions: Boolean,
  viewModel: ResetPasswordViewModel,
) {
  val result = signIn.resetPassword(newPassword, signOutOfOtherSessions)
  when (result) {
    is ClerkResult.Success -> {
      // Only the view model update switches to Main; the reset call itself runs in the caller's
      // context.
      withContext(Dispatchers.Main) { ApplySignInResult(viewModel, result.value) }
    }
    is ClerkResult.Failure -> {
      ClerkLog.e("ResetPasswordViewModel, ${result.errorMessage}")
      withContext(Dispatchers.Main) { ReportSignInFailure(viewModel, result) }
    }
  }
}
