package com.garnolia.fluentrevise

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnolia.fluentrevise.ui.navigation.AppNavGraph
import com.garnolia.fluentrevise.ui.theme.FluentReviseTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cast fails unless the manifest names FluentReviseApp as the application class.
        val sessionManager = (application as FluentReviseApp).sessionManager

        enableEdgeToEdge()
        setContent {
            // Starts as false, so the welcome screen is chosen until the stored login state is
            // first emitted.
            val isLoggedIn by sessionManager.isLoggedIn.collectAsStateWithLifecycle(initialValue = false)
            FluentReviseTheme {
                // Start destination is recomputed whenever the login flow emits a new value, in a
                // new NavHost: swapping the start of the running graph while a login or logout
                // navigates in it breaks its back stack.
                key(isLoggedIn) {
                    AppNavGraph(
                        startDestination=if (isLoggedIn) "home_screen" else "welcome_screen"
                    )
                }
            }
        }
    }
}
