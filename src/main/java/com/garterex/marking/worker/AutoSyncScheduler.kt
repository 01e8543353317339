/*
 * Schedules a repeating background sync that runs AutoSyncWorker every repeatMinutes minutes, only
 * while a network connection is available. The first run is delayed to fall inside the 9:00–18:00
 * window, and later runs then follow the period on their own. Enqueuing under one unique name with
 * UPDATE keeps a single series and replaces an existing schedule's settings.
 */
package com.garterex.marking.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * WorkManager raises periodic intervals below 15 minutes to 15, so smaller repeatMinutes values
 * have no further effect.
 */
object AutoSyncScheduler {
    fun scheduleAutoSync(context: Context, repeatMinutes: Long = 15) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = PeriodicWorkRequestBuilder<AutoSyncWorker>(
            repeatMinutes, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setInitialDelay(calculateInitialDelay(), TimeUnit.MILLISECONDS)
            .build()

        // Запускаем задачу с именем "auto_sync_worker", обновляя если была старая
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "auto_sync_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
    }

    /**
     * Example: at 7:30:20 the delay to 9:00:00 is 5,380,000 ms; at 20:00:00 the delay to the next
     * day's 9:00:00 is 46,800,000 ms. Milliseconds are not reset, so results can differ by under a
     * second.
     */
    private fun calculateInitialDelay(): Long {
        val now = Calendar.getInstance()
        val start = 9
        val end = 18
        val hour = now.get(Calendar.HOUR_OF_DAY)

        return when {
            hour < start -> {
                // Если раньше 9 утра, ждем до 9 утра сегодня
                val startTime = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, start); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
                }
                startTime.timeInMillis - now.timeInMillis
            }
            hour >= end -> {
                // Если позже 18:00, ждем до 9 утра завтра
                val startTime = Calendar.getInstance().apply {
                    // The day is added before the hour is set, and Calendar handles month and year
                    // rollover.
                    add(Calendar.DAY_OF_MONTH, 1)
                    set(Calendar.HOUR_OF_DAY, start); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
                }
                startTime.timeInMillis - now.timeInMillis
            }
            else -> 0L // Сейчас рабочее время, запускаем серию сразу
        }
    }
}
