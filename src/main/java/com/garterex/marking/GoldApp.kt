/*
 * Application subclass whose onCreate only calls the superclass and adds no setup.
 */
package com.garterex.marking

import android.app.Application

class GoldApp : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
