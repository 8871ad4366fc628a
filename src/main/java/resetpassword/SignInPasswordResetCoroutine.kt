package resetpassword

import com.dradalin.api.log.ClerkLog
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import com.dradalin.api.signin.SignIn
import com.dradalin.api.signin.resetPassword
import com.dradalin.ui.signin.password.reset.ResetPasswordViewModel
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
      // Both outcomes reach the view model on the Main dispatcher.
      withContext(Dispatchers.Main) { ApplySignInResult(viewModel, result.value) }
    }
    is ClerkResult.Failure -> {
      // The error is logged on the current dispatcher before switching to Main to report it.
      ClerkLog.e("ResetPasswordViewModel, ${result.errorMessage}")
      withContext(Dispatchers.Main) { ReportSignInFailure(viewModel, result) }
    }
  }
}
