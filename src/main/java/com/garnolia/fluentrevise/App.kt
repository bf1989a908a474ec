/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.garnolia.fluentrevise

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
