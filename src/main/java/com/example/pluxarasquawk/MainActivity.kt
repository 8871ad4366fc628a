/*
 * Hosts the Compose UI and tells one shared view model when the app becomes visible or hidden:
 * onStart calls onForeground and onStop calls onBackground.
 */
package com.example.pluxarasquawk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.pluxarasquawk.theme.PluxaraSquawkTheme
import com.example.pluxarasquawk.ui.main.MainScreenViewModel
import com.example.pluxarasquawk.ui.main.SquawkApp

class MainActivity : ComponentActivity() {

    /**
     * Created lazily by viewModels() and scoped to the activity, so the same instance survives
     * configuration changes such as rotation.
     */
    private val appViewModel: MainScreenViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { PluxaraSquawkTheme { SquawkApp(appViewModel) } }
    }

    override fun onStart() {
        super.onStart()
        appViewModel.onForeground()
    }

    override fun onStop() {
        appViewModel.onBackground()
        super.onStop()
    }
}
