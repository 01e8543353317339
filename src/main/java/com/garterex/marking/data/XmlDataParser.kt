/*
 * Reads an XML export file into a Данные object and writes it to the local database. Writes happen
 * in a fixed order: an optional wipe of app data, then the catalog, then documents with their
 * items. Any exception from parsing or from a database step is logged and reported to the caller
 * as false, so callers only get a success flag.
 */
package com.garterex.marking.data

import android.util.Log
import org.simpleframework.xml.core.Persister
import java.io.File

object XmlDataParser {
    private val serializer = Persister()
    
    /**
     * Returns true only when both parsing and every database step finish without an exception.
     */
    suspend fun parseAndSaveToDb(xmlFile: File, db: AppDb): Boolean {
        return try {
            Log.d("XML_PARSER", "=== НАЧАЛО ПАРСИНГА XML ===")
            
            // Парсим файл напрямую через Simple Framework XML
            val данные = serializer.read(Данные::class.java, xmlFile)
            
            // Сохраняем в БД через вспомогательную функцию
            saveToDatabase(данные, db)
            
            Log.d("XML_PARSER", "=== ПАРСИНГ УСПЕШНО ЗАВЕРШЕН ===")
            true
        } catch (e: Exception) {
            Log.e("XML_PARSER", "Ошибка парсинга XML: ${e.message}", e)
            false
        }
    }

    private suspend fun saveToDatabase(данные: Данные, db: AppDb) {
        val dao = db.docsDao()
        val catalogDao = db.catalogDao()

        // 1. Очистка БД, если это указано в XML
        if (данные.очищатьСодержимоеПриложенияПередЗагрузкой) {
             Log.d("XML_PARSER", "Флаг Очистить=Да. Удаляем старые документы и марки.")
             db.clearAppData()
        }

        // 2. Сохранение номенклатуры
        val catalogEntities = данные.номенклатура.map { it.toEntity() }
        // If the catalog is empty, the insert is skipped and existing catalog rows stay as they
        // are.
        if (catalogEntities.isNotEmpty()) {
            catalogDao.insertCatalog(catalogEntities)
            Log.d("XML_PARSER", "Справочник обновлен: ${catalogEntities.size} поз.")
        }

        // 3. Сохранение документов
        val документы = данные.документы
        val docEntities = документы.map { it.toShipmentDocEntity() }
        // Items from all documents are flattened into one list and passed together with the
        // document entities in a single syncDocs call.
        val itemEntities = документы.flatMap { it.toItemEntities() }
        
        dao.syncDocs(docEntities, itemEntities)
        
        Log.d("XML_PARSER", "БД синхронизирована. Документов: ${docEntities.size}")
    }
}
