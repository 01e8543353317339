/*
 * Room database over the catalog, shipment documents, items and marks tables. It is reached
 * through one process-wide instance from getInstance, and its two DAOs carry all queries.
 */
package com.garterex.marking.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    // Убедитесь, что версия меняется при изменении структуры таблиц, если не используется destructive migration
    entities = [
        CatalogEntity::class,
        ShipmentDocEntity::class,
        ShipmentItemEntity::class,
        MarkEntity::class
    ],
    version = 1,
    exportSchema = false
)
abstract class AppDb : RoomDatabase() {

    abstract fun catalogDao(): CatalogDao
    abstract fun docsDao(): DocsDao

    // Метод для полной очистки данных приложения
    suspend fun clearAppData() {
        // Empties marks, then items, then documents; the catalog table is left as it is.
        docsDao().apply {
            deleteAllMarks()
            deleteAllItems()
            deleteAllDocs()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AppDb? = null

        fun getInstance(context: Context): AppDb {
            // Returns the cached instance when set; otherwise builds one under a lock on the
            // companion and stores it in the volatile field so other threads see it.
            return INSTANCE ?: synchronized(this) {
                // With destructive fallback, a schema version that has no matching migration drops
                // and recreates the tables, so local statuses and scanned marks are lost.
                val instance = Room.databaseBuilder(context.applicationContext, AppDb::class.java, "app_db")
                    // ВАЖНО: при каждом изменении структуры таблиц
                    // либо увеличьте version, либо настройте реальные Migration,
                    // либо временно включите .fallbackToDestructiveMigration() для сброса.
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
