/*
 * Process-wide connectivity flag exposed as a read-only StateFlow. It reads true until register
 * runs. register sets it from whether an active network exists, and the default-network callback
 * then sets it true on onAvailable and false on onLost.
 */
package com.garnolia.fluentrevise.utils

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object NetworkMonitor {
    private val _isConnected = MutableStateFlow(true)
    val isConnected: StateFlow<Boolean> get() = _isConnected

    fun register(application: Application) {
        val connectivityManager = application.getSystemService(ConnectivityManager::class.java)
        _isConnected.value = connectivityManager.activeNetwork != null
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _isConnected.value = true
            }

            override fun onLost(network: Network) {
                _isConnected.value = false
            }
        })
    }
}
