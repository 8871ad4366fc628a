// Stand-in for the sign-in service's sign-in screen (see stubs/com/clerk/api/Clerk.kt): an
// email field and a button; onAuthComplete runs once the user is signed in.
package com.clerk.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.clerk.api.Clerk
import com.clerk.api.network.serialization.ClerkResult
import kotlinx.coroutines.launch

@Composable
fun AuthView(modifier: Modifier = Modifier, onAuthComplete: () -> Unit) {
    val colors = Clerk.theme?.colors
    var email by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Sign in", color = colors?.foreground ?: Color.Unspecified)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email address") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = colors?.danger ?: Color.Red) }
        Button(
            onClick = {
                scope.launch {
                    when (val result = Clerk.auth.signIn(email)) {
                        is ClerkResult.Success -> onAuthComplete()
                        is ClerkResult.Failure -> error = result.message
                    }
                }
            },
            shape = RoundedCornerShape(Clerk.theme?.design?.radius ?: 14.dp),
            colors = colors?.let { ButtonDefaults.buttonColors(containerColor = it.primary, contentColor = it.primaryForeground) }
                ?: ButtonDefaults.buttonColors(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Continue") }
    }
}
