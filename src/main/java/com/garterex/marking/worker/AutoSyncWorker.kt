/*
 * Runs one background sync when WorkManager triggers it by calling Repository.syncFromFtp.
 */
package com.garterex.marking.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.garterex.marking.data.AppDb
import com.garterex.marking.data.Repository

class AutoSyncWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    /**
     * A new Repository is built for each worker instance.
     */
    private val repo = Repository(AppDb.getInstance(context).docsDao(), applicationContext)

    override suspend fun doWork(): Result {
        return try {
            Log.d("AutoSyncWorker", "Начинаем АВТОМАТИЧЕСКУЮ СИНХРОНИЗАЦИЮ (получение данных)")
            repo.syncFromFtp()
            Log.d("AutoSyncWorker", "Синхронизация завершена успешно")
            Result.success()
        } catch (e: Exception) {
            Log.e("AutoSyncWorker", "Ошибка синхронизации: ${e.message}", e)
            // Any exception asks WorkManager to run the worker again later instead of failing it.
            Result.retry()
        }
    }
}
