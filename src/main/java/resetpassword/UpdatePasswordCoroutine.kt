package resetpassword

import com.clerk.api.log.ClerkLog
import com.clerk.api.network.serialization.ClerkResult
import com.clerk.api.network.serialization.errorMessage
import com.clerk.api.user.User
import com.clerk.api.user.updatePassword
import com.clerk.ui.signin.password.reset.ResetPasswordViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates the user's password.
 *
 * This function is called from a coroutine and handles the result of the password update operation.
 * If the update is successful, it calls `viewModel.a()`.
 * If the update fails, it logs the error and reports the failure on the main thread.
 */
suspend fun UpdatePasswordCoroutine(
  user: User,
  newPassword: String,
  signOutOtherSessions: Boolean,
  viewModel: ResetPasswordViewModel,
) {
  // The first parameter is null. Only the new password and the sign-out flag are supplied.
  val params = User.UpdatePasswordParams(null, newPassword, signOutOtherSessions)
  val result = user.updatePassword(params)
  when (result) {
    is ClerkResult.Success -> {
      // This runs on the caller's dispatcher. Only the failure path switches to Main.
      viewModel.a()
    }
    is ClerkResult.Failure -> {
      ClerkLog.e("ResetPasswordViewModel, ${result.errorMessage}")
      // The log call runs before the switch, and the failure is reported on Main.
      withContext(Dispatchers.Main) { ReportUserUpdateFailure(viewModel, result) }
    }
  }
}
