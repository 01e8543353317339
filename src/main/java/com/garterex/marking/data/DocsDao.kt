/*
 * Room DAO for shipment documents, their items and scanned marks. Screens observe document lists
 * as Flows filtered by status or type, each row loaded with its items inside a transaction, while
 * suspend calls read, insert and delete single rows. syncDocs merges a server batch so a locally
 * changed status survives. archiveUploadedDocs stamps an archive time that deleteOldDocs later
 * uses to purge documents. Statuses are stored as Russian words and matched literally.
 */
package com.garterex.marking.data

import android.util.Log
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface DocsDao {

    // ===== Получение данных Документов =====

    // Observe all docs as a Flow, ordered by date in descending order
    @Transaction
    @Query("SELECT * FROM shipment_docs ORDER BY docDate DESC")
    fun observeAllDocs(): Flow<List<ShipmentDocWithItems>>

    // Метод для получения документов по статусу
    @Transaction
    @Query("SELECT * FROM shipment_docs WHERE status = :status ORDER BY docDate DESC")
    fun observeDocsByStatus(status: String): Flow<List<ShipmentDocWithItems>>

    // Метод для получения документов по типу
    @Transaction
    @Query("SELECT * FROM shipment_docs WHERE docType = :docType ORDER BY docDate DESC")
    fun observeDocsByType(docType: String): Flow<List<ShipmentDocWithItems>>

    /**
     * Emits null while no document with that id exists, and emits again when the row or its items
     * change.
     */
    @Transaction
    @Query("SELECT * FROM shipment_docs WHERE id = :id LIMIT 1")
    fun observeDoc(id: String): Flow<ShipmentDocWithItems?>

    @Query("SELECT * FROM shipment_docs")
    suspend fun getAllDocs(): List<ShipmentDocEntity>

    // Метод для получения статуса документа
    @Query("SELECT status FROM shipment_docs WHERE id = :docId LIMIT 1")
    suspend fun getDocStatus(docId: String): String

    // Метод для мгновенной смены статуса
    @Query("UPDATE shipment_docs SET status = :status WHERE id = :docId")
    suspend fun updateDocStatus(docId: String, status: String)

    // Get a single shipment doc with its items (once)
    @Transaction
    @Query("SELECT * FROM shipment_docs WHERE id = :id LIMIT 1")
    suspend fun getDocOnce(id: String): ShipmentDocWithItems?

    // ===== Вставка данных Документов и Позиций =====

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDocs(docs: List<ShipmentDocEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItems(items: List<ShipmentItemEntity>)

// ===== Вставка данных Марок =====

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMark(mark: MarkEntity): Long // Вернет rowId вставленной записи

    @Query("SELECT COUNT(*) FROM marks WHERE itemId = :itemId")
    suspend fun countMarksForItem(itemId: String): Int

    /**
     * Removes a code only under the given item; deleteMarks removes codes whatever item holds
     * them.
     */
    @Query("DELETE FROM marks WHERE itemId = :itemId AND code = :code")
    suspend fun deleteMark(itemId: String, code: String)

    /**
     * Searches the marks of all items, so it finds a code scanned under any document.
     */
    @Query("SELECT * FROM marks WHERE code = :code LIMIT 1")
    suspend fun getMarkByCode(code: String): MarkEntity?

    @Query("SELECT COUNT(*) FROM shipment_docs")
    suspend fun getDocsCount(): Int

    // Документы с локальным статусом (не "NEW") сохраняют статус и метки времени
    @Transaction
    suspend fun syncDocs(
        newDocs: List<ShipmentDocEntity>,
        newItems: List<ShipmentItemEntity>
    ) {
        // Looks up each incoming document one by one with getDocEntity, so a batch of n documents
        // costs n reads inside the transaction.
        val finalDocEntities = newDocs.map { newDoc ->
            val existingDoc = getDocEntity(newDoc.id)

            // A missing row, or one still "NEW", takes the server copy whole. Example: the local
            // status is "CLOSED" with an archive time set, and the server sends the same id as
            // "Новый" (stored as "NEW"); the saved row gets the server's other fields but keeps
            // "CLOSED", the local createdAt and the archive time.
            if (existingDoc != null && existingDoc.status != "NEW") {
                Log.d("SYNC_PROTECT", "ID ${newDoc.id} имеет локальный статус ${existingDoc.status}. Защищаем его от перезаписи.")

                newDoc.copy(
                    status = existingDoc.status,
                    createdAt = existingDoc.createdAt,
                    archiveTimestamp = existingDoc.archiveTimestamp
                )
            } else {
                newDoc
            }
        }

        // Documents are written before items, and items are upserted exactly as received with no
        // status check, so REPLACE overwrites any stored item with the same key.
        upsertDocs(finalDocEntities)
        upsertItems(newItems)
    }

    // Методы для проверки марок
    @Query("""
    SELECT COUNT(*) FROM marks 
    WHERE itemId = :itemId
""")
    /**
     * Emits the count again whenever the marks table changes, unlike the one-shot
     * countMarksForItem.
     */
    fun observeMarksCountForItem(itemId: String): Flow<Int>

    @Query("SELECT * FROM marks WHERE itemId = :itemId ORDER BY scannedAt DESC")
    fun getMarksForItem(itemId: String): Flow<List<MarkEntity>>

    @Query("SELECT * FROM marks WHERE itemId = :itemId ORDER BY scannedAt DESC")
    suspend fun getMarksForItemOnce(itemId: String): List<MarkEntity>

    // HELPERS

    // Helper для удаления документов старше определенного времени
    @Query("DELETE FROM shipment_docs WHERE archiveTimestamp IS NOT NULL AND archiveTimestamp < :timestamp")
    suspend fun deleteOldDocs(timestamp: Long): Int

    @Query("DELETE FROM shipment_items")
    suspend fun deleteAllItems()

    @Query("DELETE FROM marks")
    suspend fun deleteAllMarks()

    @Query("DELETE FROM shipment_docs")
    suspend fun deleteAllDocs()

    // Метод для архивирования всех отработанных документов
    @Query("""
    UPDATE shipment_docs 
    SET status = :newStatus, 
        archiveTimestamp = :timestamp 
    WHERE status = :oldStatus1 OR status = :oldStatus2
""")
    /**
     * Moves every document in either old status to newStatus and stamps the timestamp, returning
     * how many rows changed; only rows with an archive stamp can later be removed by
     * deleteOldDocs.
     */
    suspend fun archiveUploadedDocs(
        newStatus: String,
        oldStatus1: String,
        oldStatus2: String,
        timestamp: Long
    ): Int

    /**
     * Together with the closed and sent lists below, this covers four statuses; a document in any
     * other status shows in none of them.
     */
    @Transaction // Если вы хотите получать и документы, и их позиции
    @Query("SELECT * FROM shipment_docs WHERE status = 'Новый' OR status = 'Открыто' ORDER BY docDate DESC")
    fun observeActiveDocs(): Flow<List<ShipmentDocWithItems>>

    @Transaction // Рекомендуется для получения связанных данных (позиций)
    @Query("SELECT * FROM shipment_docs WHERE status = 'Закрыто' ORDER BY docDate DESC")
    fun observeClosedDocs(): Flow<List<ShipmentDocWithItems>>

    @Transaction // Рекомендуется для получения связанных данных (позиций)
    @Query("SELECT * FROM shipment_docs WHERE status = 'Отправлено' ORDER BY docDate DESC")
    fun observeArchivedDocs(): Flow<List<ShipmentDocWithItems>>

    /**
     * Deletes by code alone and returns the number of rows removed.
     */
    @Query("DELETE FROM marks WHERE code IN (:markCodes)")
    suspend fun deleteMarks(markCodes: List<String>): Int

    /**
     * Reads the bare document row without items; syncDocs uses it to fetch the local status and
     * timestamps.
     */
    @Query("SELECT * FROM shipment_docs WHERE id = :docId LIMIT 1")
    suspend fun getDocEntity(docId: String): ShipmentDocEntity?
}
