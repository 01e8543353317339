/*
 * Application subclass that schedules the automatic download when the app starts. It provides
 * WorkManager's configuration, so WorkManager initialises on demand (no manifest provider does it).
 */
package com.garterex.marking

import android.app.Application
import androidx.work.Configuration
import com.garterex.marking.worker.AutoSyncScheduler

class GoldApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AutoSyncScheduler.scheduleAutoSync(this)
    }
}
