/*
 * Builds the single SessionManager at process start, hands it to RetrofitClient, then registers
 * NetworkMonitor with this application.
 */
package com.garnolia.fluentrevise

import android.app.Application
import com.garnolia.fluentrevise.data.api.RetrofitClient
import com.garnolia.fluentrevise.data.local.SessionManager
import com.garnolia.fluentrevise.utils.NetworkMonitor

class FluentReviseApp : Application() {
    lateinit var sessionManager: SessionManager
        private set

    override fun onCreate() {
        super.onCreate()

        sessionManager = SessionManager(this)
        // Must follow the assignment above, since init receives sessionManager.
        RetrofitClient.init(sessionManager)

        NetworkMonitor.register(this)
    }
}
