/*
 * Declares file-private constants; SEVEN_DAYS_MILLIS is 7×24×60×60×1000 = 604,800,000
 * milliseconds.
 */
package com.garterex.marking.data

import android.content.Context
import android.util.Base64
import android.util.Log

import com.garterex.marking.ftp.FtpManager
import com.garterex.marking.ftp.ZipUtils
import com.garterex.marking.parser.Gs1Parser

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

// ASCII group separator character
private const val GS = '\u001D'

private const val SEVEN_DAYS_MILLIS = 7L * 24 * 60 * 60 * 1000

/*
 * Connects the screens to the local database, the FTP exchange and the GS1 code parser. Scans come
 * in through processScanSmart, processScannedCode or addMarkValidated. Each one resolves the code
 * to a catalog item and a document line, rejects duplicate and over-quota codes, and stores a
 * MarkEntity. Inbound sync downloads a zipped XML into cacheDir, unpacks it and hands it to
 * XmlDataParser. Outbound upload collects CLOSED and SHORTAGE documents with their marks, writes
 * one XML, zips it and sends it. The stored marks and document statuses are shared state, so a
 * document normally gets marks, is closed, is uploaded and is then archived by status.
 */
class Repository(
    internal val dao: DocsDao,
    private val context: Context
) {
    /**
     * The database comes from AppDb.getInstance and is used for clearing, catalog lookups and the
     * XML import. Document and mark queries go through the injected dao instead.
     */
    private val db = AppDb.getInstance(context)
    /**
     * Resolves scanned GTINs and skuIds to catalog entries that carry gtinPack and ratioPack,
     * which set how many units one scan counts for.
     */
    private val catalogDao = db.catalogDao()

    fun observeAllDocs(): Flow<List<ShipmentDocWithItems>> = dao.observeAllDocs()

    fun observeActiveDocs(): Flow<List<ShipmentDocWithItems>> = dao.observeActiveDocs()

    fun observeClosedDocs(): Flow<List<ShipmentDocWithItems>> = dao.observeClosedDocs()

    fun observeDocsByStatus(status: String): Flow<List<ShipmentDocWithItems>> = dao.observeDocsByStatus(status)
    fun observeDoc(id: String): Flow<ShipmentDocWithItems?> = dao.observeDoc(id)
    fun observeMarksCountForItem(itemId: String): Flow<Int> = dao.observeMarksCountForItem(itemId)

    fun observeArchivedDocs(): Flow<List<ShipmentDocWithItems>> = dao.observeDocsByStatus("ARCHIVED")

    /**
     * Rethrows after logging, so syncFromFtpWithOptionalClear stops here and never starts the sync
     * when clearing fails.
     */
    suspend fun clearAllLocalData(): Int = withContext(Dispatchers.IO) {
        try {
            db.clearAppData()
            Log.i("DB_CLEAR", "Все локальные данные успешно удалены.")
        } catch (e: Exception) {
            Log.e("DB_CLEAR", "Ошибка при очистке данных: ${e.message}", e)
            throw e
        }
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure with a message for the
     * user: document, GTIN, catalog entry, line in this document, marking flag, duplicate, quota.
     * With performInsert set to false it is a dry run that reports what the scan would add without
     * writing anything.
     */
    suspend fun processScanSmart(
        docId: String,
        scannedCode: String,
        performInsert: Boolean = true
    ): ValidationResult = withContext(Dispatchers.IO) {
        val doc = dao.getDocOnce(docId)
            ?: return@withContext ValidationResult(false, "Документ не найден")

        // 1. Идентифицируем товар
        val parsed = Gs1Parser.parse(scannedCode)
        // A code whose GTIN cannot be extracted or normalised is rejected before any database
        // lookup.
        val scannedGtin = Gs1Parser.normalizeGtin(parsed.gtin)
            ?: return@withContext ValidationResult(false, "Не удалось распознать GTIN")

        val catalogItem = catalogDao.findByGtin(scannedGtin)
            ?: return@withContext ValidationResult(false, "GTIN $scannedGtin не найден в справочнике")

        // Matches the line by catalog id, so the first line with that skuId takes the scan if a
        // document lists the same product twice.
        val itemInDoc = doc.items.find { it.skuId == catalogItem.id }
            ?: return@withContext ValidationResult(false, "Товар '${catalogItem.name}' не в этом документе")

        // Unmarked lines are refused even when the GTIN matches, so they never collect marks.
        if (!itemInDoc.isMarked) {
            return@withContext ValidationResult(false, "Товар не подлежит маркировке")
        }

        // 2. Проверка дублей
        val existingMark = dao.getMarkByCode(scannedCode)
        // The duplicate lookup uses the full scanned string across all items, so the same code
        // cannot be counted twice, even under another document.
        if (existingMark != null) {
            return@withContext ValidationResult(false, "Этот код уже отсканирован")
        }

        // 3. Считаем количество (Упаковка или Штука)
        val isPack = scannedGtin == catalogItem.gtinPack
        // Example: scanning the pack GTIN of an item with ratioPack 10 adds 10 units. The unit
        // GTIN, or a pack whose ratioPack is 0 or less, adds 1.
        val addsQuantity = if (isPack && catalogItem.ratioPack > 0) catalogItem.ratioPack else 1

        // 4. Проверка лимитов
        // Units already scanned: a pack's mark counts its quantity, as canCloseDocument sums them.
        val currentQuantity = getMarksForItem(itemInDoc.id).sumOf { it.quantity }
        // Example: qtyTotalUnits 25, current 20, pack of 10 gives 30 > 25, so the scan is rejected
        // with "Осталось: 5". A single unit would pass.
        if (currentQuantity + addsQuantity > itemInDoc.qtyTotalUnits) {
            return@withContext ValidationResult(
                false,
                "Превышение! Осталось: ${itemInDoc.qtyTotalUnits - currentQuantity}"
            )
        }

        // The dry run passes all checks but stores nothing. The result carries the pack flag and
        // the unit count for the caller.
        if (!performInsert) {
            val typeStr = if (isPack) "Упаковка ($addsQuantity шт.)" else "Штука"
            return@withContext ValidationResult(true, "Валидно: $typeStr", isPack, addsQuantity)
        }

        val entity = MarkEntity(itemId = itemInDoc.id, code = scannedCode, quantity = addsQuantity)
        val inserted = dao.insertMark(entity)

        // A return value of -1 from insertMark is treated as a failed write. Any other id counts
        // as stored.
        if (inserted != -1L) {
            val typeStr = if (isPack) "Упаковка ($addsQuantity шт.)" else "Штука"
            ValidationResult(true, "Добавлена $typeStr", isPack, addsQuantity)
        } else {
            ValidationResult(false, "Ошибка записи в БД")
        }
    }

    /**
     * Clearing always finishes before the sync starts. Any exception from either step reaches the
     * caller.
     */
    suspend fun syncFromFtpWithOptionalClear(clearBefore: Boolean) {
        if (clearBefore) clearAllLocalData()
        syncFromFtp()
    }

    suspend fun markUploadedDocsAsArchived(): Int = withContext(Dispatchers.IO) {
        val batchTimestamp = System.currentTimeMillis()
        Log.d("ARCHIVE_DEBUG", "Начало архивирования CLOSED/SHORTAGE документов...")
        Log.d("ARCHIVE_DEBUG", "Установленная метка времени выгрузки: $batchTimestamp")

        // Passes the new status, the two statuses to move and one timestamp, so every document
        // archived in this call gets the same batch time.
        val archivedCount = dao.archiveUploadedDocs("ARCHIVED", "CLOSED", "SHORTAGE", batchTimestamp)

        Log.d("ARCHIVE_DEBUG", "Архивировано документов: $archivedCount")
        archivedCount
    }

    suspend fun syncFromFtp(): Int = withContext(Dispatchers.IO) {
        // Purging runs before the try block, so a purge failure skips the download and is not
        // logged under SYNC_DEBUG.
        purgeOldDocs()

        try {
            Log.d("SYNC_DEBUG", "=== НАЧАЛО СИНХРОНИЗАЦИИ ===")
            val localZipFile = File(context.cacheDir, "FROM_1C.ZIP")

            Log.d("SYNC_DEBUG", "Загружаем ZIP с FTP...")
            FtpManager.download(context, "FROM_1C.ZIP", localZipFile)
            Log.d("SYNC_DEBUG", "ZIP загружен, размер: ${localZipFile.length()} байт")

            unzipFile(localZipFile, context.cacheDir)

            // unzipFile always writes FROM_1C.XML into cacheDir, and this case-insensitive search
            // picks that file up.
            val xmlFile = context.cacheDir.listFiles()?.find {
                it.name.equals("FROM_1C.XML", ignoreCase = true)
            } ?: throw Exception("XML файл не найден после распаковки")

            Log.d("SYNC_DEBUG", "XML найден: ${xmlFile.name}, размер: ${xmlFile.length()} байт")

            // The parser writes straight into db. Its result is only logged and does not stop the
            // rest of the sync.
            val success = XmlDataParser.parseAndSaveToDb(xmlFile, db)
            Log.d("SYNC_DEBUG", "Результат парсинга: $success")

            // firstOrNull reads only the first emission of each flow, giving a one-time snapshot
            // for the log instead of a subscription.
            val allDocs = dao.observeAllDocs().firstOrNull() ?: emptyList()
            val activeDocs = dao.observeActiveDocs().firstOrNull() ?: emptyList()
            Log.d("SYNC_DEBUG", "В БД всего документов: ${allDocs.size}")
            Log.d("SYNC_DEBUG", "В БД активных документов: ${activeDocs.size}")

            allDocs.forEach { doc ->
                Log.d("SYNC_DEBUG", "Документ в БД: ${doc.doc.number}, статус: ${doc.doc.status}, ID: ${doc.doc.id}")
            }

            // The temporary archive and XML are deleted only on success. After an exception they
            // stay in cacheDir until the next run overwrites them.
            localZipFile.delete()
            xmlFile.delete()

            Log.d("SYNC_DEBUG", "=== СИНХРОНИЗАЦИЯ ЗАВЕРШЕНА ===")

        } catch (e: Exception) {
            Log.e("SYNC_DEBUG", "Ошибка синхронизации: ${e.message}", e)
            throw e
        }
    }

    private suspend fun purgeOldDocs() = withContext(Dispatchers.IO) {
        // Anything the dao judges older than now minus seven days is deleted.
        val cutoffTime = System.currentTimeMillis() - SEVEN_DAYS_MILLIS
        val deletedCount = dao.deleteOldDocs(cutoffTime)
        if (deletedCount > 0) {
            Log.i("DB_PURGE", "Удалено $deletedCount АРХИВНЫХ документов старше 7 дней.")
        }
    }

    /**
     * Extracts only the first non-directory entry whose name ends in .XML, ignoring case, and
     * saves it under a fixed name whatever it was called in the archive. Every error, including
     * the missing-XML case, is rethrown as a new Exception with a prefixed message.
     */
    private fun unzipFile(zipFile: File, targetDir: File) {
        try {
            ZipInputStream(FileInputStream(zipFile)).use { zipIn ->
                var entry: ZipEntry? = zipIn.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory && entry.name.endsWith(".XML", ignoreCase = true)) {
                        val outFile = File(targetDir, "FROM_1C.XML")
                        FileOutputStream(outFile).use { output ->
                            zipIn.copyTo(output)
                        }
                        Log.d("FTP_SYNC", "Файл ${entry.name} успешно распакован в ${outFile.absolutePath}")
                        // Returning here stops reading the archive, so later XML entries are never
                        // extracted.
                        return
                    }
                    entry = zipIn.nextEntry
                }
                throw Exception("XML не найден в архиве")
            }
        } catch (e: Exception) {
            throw Exception("Ошибка распаковки ZIP: ${e.message}")
        }
    }

    // --- ТИПИЗИРОВАННЫЕ ПОТОКИ ---
    val incomeDocs: Flow<List<ShipmentDocWithItems>> =
        IncomeDocsFlow(dao.observeDocsByType("Поступление"))

    /**
     * The types are selected by exact Russian type strings. Each flow drops archived documents.
     */
    val returnDocs: Flow<List<ShipmentDocWithItems>> =
        ReturnDocsFlow(dao.observeDocsByType("Возврат_От_Покупателя"))

    val saleDocs: Flow<List<ShipmentDocWithItems>> =
        SaleDocsFlow(dao.observeDocsByType("Реализация"))

    // --- ЛОГИКА ЗАКРЫТИЯ ДОКУМЕНТОВ ---
    suspend fun canCloseDocument(docId: String): ValidationResult {
        // Returns a failure only when the document is missing. With or without shortages the
        // result is ok, and only the message differs.
        val doc = getDocWithMarks(docId)
            ?: return ValidationResult(false, "Документ не найден")

        // Only marked lines can be short. Example: qtyTotalUnits 12 with marks of quantity 10 and
        // 1 gives 11 < 12, which is a shortage. Unmarked lines never count.
        val hasShortages = doc.items.any { item ->
            val scannedQty = item.marks.sumOf { it.quantity }
            item.item.isMarked && scannedQty < item.item.qtyTotalUnits
        }

        return if (hasShortages) {
            ValidationResult(true, "Документ можно закрыть с недостачей")
        } else {
            ValidationResult(true, "Документ можно закрыть")
        }
    }

    /**
     * Uses the same rule as canCloseDocument but returns a plain flag. A missing document gives
     * false.
     */
    suspend fun calculateShortage(docId: String): Boolean {
        val doc = getDocWithMarks(docId) ?: return false

        return doc.items.any { item ->
            val scannedQty = item.marks.sumOf { it.quantity }
            item.item.isMarked && scannedQty < item.item.qtyTotalUnits
        }
    }

    suspend fun getMarksForItem(itemId: String): List<MarkEntity> = dao.getMarksForItemOnce(itemId)

    /**
     * Runs one mark query per line, so the cost grows with the number of lines.
     */
    suspend fun getDocWithMarks(docId: String): DocWithMarks? {
        val docWithItems = dao.getDocOnce(docId) ?: return null
        return DocWithMarks(
            doc = docWithItems.doc,
            items = docWithItems.items.map { item ->
                ItemWithMarks(item = item, marks = getMarksForItem(item.id))
            }
        )
    }

    /**
     * Returns true when there is nothing to send. Returns false when zipping fails or any
     * exception is thrown. Otherwise it returns the FTP upload result. The statuses of the sent
     * documents are not changed here.
     */
    suspend fun uploadAllDocuments(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d("UPLOAD_DEBUG", "=== НАЧАЛО ВЫГРУЗКИ ВСЕХ ДОКУМЕНТОВ В ZIP ===")

            val allDocs = dao.observeAllDocs().firstOrNull() ?: emptyList()
            // Filters the snapshot in memory, so documents in any other status are never included.
            val docsForUpload = allDocs.filter {
                it.doc.status == "CLOSED" || it.doc.status == "SHORTAGE"
            }

            Log.d("UPLOAD_DEBUG", "Документов для выгрузки: ${docsForUpload.size}")

            if (docsForUpload.isEmpty()) {
                Log.d("UPLOAD_DEBUG", "Нет документов для выгрузки")
                return@withContext true
            }

            val docsWithMarks = docsForUpload.map { docWithItems ->
                DocWithMarks(
                    doc = docWithItems.doc,
                    items = docWithItems.items.map { item ->
                        ItemWithMarks(
                            item = item,
                            marks = getMarksForItem(item.id)
                        )
                    }
                )
            }

            val xmlFile = buildCombinedXmlForAllDocs(docsWithMarks, context)
            val xmlSize = xmlFile.length()
            Log.d("UPLOAD_DEBUG", "Создан XML файл: ${xmlFile.name}, размер: $xmlSize байт")

            // Fixed names mean each upload overwrites the previous XML and ZIP in cacheDir.
            val zipFileName = "To1C.zip"
            val zipFile = File(context.cacheDir, zipFileName)

            val zipCreated = ZipUtils.createZipFile(xmlFile, zipFile)

            if (!zipCreated) {
                Log.e("UPLOAD_DEBUG", "Ошибка создания ZIP файла")
                // The XML is removed even though the upload is skipped, so a later call rebuilds
                // it from the database.
                xmlFile.delete()
                return@withContext false
            }

            val zipSize = zipFile.length()
            // Example: a 1000-byte XML packed into 250 bytes gives (1 − 0.25) × 100 = 75.0
            // percent.
            val compressionRatio = String.format("%.1f", (1 - zipSize.toDouble() / xmlSize) * 100)
            Log.d("UPLOAD_DEBUG", "Создан ZIP файл: ${zipFile.name}, размер: $zipSize байт")
            Log.d("UPLOAD_DEBUG", "Сжатие: $compressionRatio% (было $xmlSize байт, стало $zipSize байт)")

            Log.d("UPLOAD_DEBUG", "Загружаем ZIP файл на FTP...")
            val uploaded = FtpManager.uploadZip(context, zipFile, zipFileName, 3)

            if (uploaded) {
                Log.d("UPLOAD_DEBUG", "УСПЕШНО ВЫГРУЖЕНЫ ВСЕ ДОКУМЕНТЫ: ${docsWithMarks.size} документов в ZIP файле")
                Log.d("UPLOAD_DEBUG", "Статистика: XML=${xmlSize} байт, ZIP=${zipSize} байт, сжатие=$compressionRatio%")
            } else {
                Log.e("UPLOAD_DEBUG", "ОШИБКА ВЫГРУЗКИ ZIP ФАЙЛА")
            }

            // Both files are deleted whether or not the upload succeeded. The database stays the
            // source for a retry.
            xmlFile.delete()
            zipFile.delete()
            uploaded

        } catch (e: Exception) {
            Log.e("UPLOAD_DEBUG", "Ошибка при выгрузке ZIP файла: ${e.message}", e)
            false
        }
    }

    /**
     * Streams every document into one UTF-8 XML under cacheDir, with one Документ element per
     * document, one line element per item and its marks as Base64 text. Attribute values go
     * through cleanAttributeValue, so quotes and angle brackets in names cannot break the markup.
     */
    private fun buildCombinedXmlForAllDocs(docs: List<DocWithMarks>, context: Context): File {
        val xmlFileName = "To1C.xml"
        val xmlFile = File(context.cacheDir, xmlFileName)

        PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(xmlFile), Charsets.UTF_8))).use { writer ->
            writer.println("""<?xml version="1.0" encoding="UTF-8"?>""")
            writer.println("<Данные>")
            writer.println("<Документы>")

            for (doc in docs) {
                // Only SHORTAGE and CLOSED have their own labels. Any other status is written as
                // "Новый".
                val docStatus = when (doc.doc.status) {
                    "SHORTAGE" -> "Недостача"
                    "CLOSED" -> "Закрыт"
                    else -> "Новый"
                }

                val cleanedSumma = cleanAttributeValue(doc.doc.summa)
                val cleanedPointName = cleanAttributeValue(doc.doc.pointName)

                writer.println(
                    """<Документ ID_Документа="${doc.doc.id}" Тип_Документа="${cleanAttributeValue(doc.doc.type)}" Статус_Документа="$docStatus" Дата_Документа="${cleanAttributeValue(doc.doc.date)}" Номер_Документа="${cleanAttributeValue(doc.doc.number)}" Наименование_Контрагента="$cleanedPointName" Сумма="$cleanedSumma">"""
                )

                for (lineItem in doc.items) {
                    // The same unit total fills both Количество and Количество_Штук.
                    val cleanedQty = lineItem.item.qtyTotalUnits.toString()

                    writer.println(
                        """<Строка_ТЧ_Товаров НомерСтроки="${lineItem.item.lineNumber}" ID_Номенклатуры="${cleanAttributeValue(lineItem.item.skuId)}" Код_Номенклатуры="${cleanAttributeValue(lineItem.item.code)}" Маркированная_Продукция="${if (lineItem.item.isMarked) "Да" else "Нет"}" GTIN="${cleanAttributeValue(lineItem.item.gtin)}" Наименование_Номенклатуры="${cleanAttributeValue(lineItem.item.name)}" ЕдиницаИзмерения="${cleanAttributeValue(lineItem.item.measurements)}" Коэффициент="${cleanAttributeValue(lineItem.item.coefficient.toString())}" Количество="$cleanedQty" Количество_Штук="$cleanedQty">"""
                    )

                    // A line without marks still gets an empty Марки_Номенклатуры element, so the
                    // element is present on every line.
                    if (lineItem.marks.isNotEmpty()) {
                        writer.println("""<Марки_Номенклатуры>""")
                        for (mark in lineItem.marks) {
                            // Base64 carries the raw code bytes, so control characters such as the
                            // GS separator in GS1 codes survive inside the XML text.
                            val encodedMark = encodeToBase64(mark.code)
                            writer.println("<Марка>$encodedMark</Марка>")
                        }
                        writer.println("""</Марки_Номенклатуры>""")
                    } else {
                        writer.println("""<Марки_Номенклатуры/>""")
                    }

                    writer.println("""</Строка_ТЧ_Товаров>""")
                }

                writer.println("""</Документ>""")
                writer.println()
            }

            writer.println("</Документы>")
            writer.println("</Данные>")
        }

        return xmlFile
    }

    /**
     * The ampersand is replaced first, so the entities added afterwards are not escaped a second
     * time. Example: Tom & "Co" becomes Tom &amp; &quot;Co&quot;. Line breaks and tabs become
     * spaces, and the result is trimmed.
     */
    private fun cleanAttributeValue(value: String): String {
        // A blank or whitespace-only value becomes an empty attribute.
        if (value.isBlank()) return ""

        return value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\n", " ")
            .replace("\r", " ")
            .replace("\t", " ")
            .trim()
    }

    /**
     * NO_WRAP keeps the whole encoding on one line, so each Марка element stays single-line. A
     * blank code gives an empty element.
     */
    private fun encodeToBase64(text: String): String {
        if (text.isBlank()) return ""
        return Base64.encodeToString(
            text.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
    }

    /**
     * Resolves the document and line the same way as processScanSmart, but has no dry-run mode and
     * hands the remaining checks and the insert to validateAndAddMark.
     */
    suspend fun processScannedCode(docId: String, scannedCode: String): ValidationResult {
        val doc = dao.getDocOnce(docId) ?: return ValidationResult(false, "Документ не найден")
        val parsed = Gs1Parser.parse(scannedCode)
        val scannedGtin = Gs1Parser.normalizeGtin(parsed.gtin)
            ?: return ValidationResult(false, "Не удалось распознать GTIN")
        val catalogItem = catalogDao.findByGtin(scannedGtin)
            ?: return ValidationResult(false, "Товар с GTIN $scannedGtin не найден в справочнике")

        val itemInDoc = doc.items.find { it.skuId == catalogItem.id }
            ?: return ValidationResult(false, "Товар '${catalogItem.name}' не найден в этом документе")

        return validateAndAddMark(itemInDoc, catalogItem, scannedCode, scannedGtin)
    }

    /**
     * The line is already known here, so the catalog entry comes from its skuId rather than from
     * the scanned GTIN. A GTIN that differs from gtinPack is counted as one unit.
     */
    suspend fun addMarkValidated(entity: ShipmentItemEntity, code: String): ValidationResult {
        val parsed = Gs1Parser.parse(code)
        val scannedGtin = Gs1Parser.normalizeGtin(parsed.gtin)
            ?: return ValidationResult(false, "Не удалось распознать GTIN")

        val catalogItem = catalogDao.getById(entity.skuId)
            ?: return ValidationResult(false, "Товар не найден в справочнике")

        return validateAndAddMark(entity, catalogItem, code, scannedGtin)
    }

    /**
     * Shared by both scan paths. Order matters: the marking flag, then duplicates, then quota, and
     * the insert only after all of them pass.
     */
    private suspend fun validateAndAddMark(
        item: ShipmentItemEntity,
        catalogItem: CatalogEntity,
        code: String,
        scannedGtin: String
    ): ValidationResult {
        if (!item.isMarked) return ValidationResult(false, "Товар не маркируется")

        val existing = dao.getMarkByCode(code)
        if (existing != null) {
            return ValidationResult(false, "Марка уже отсканирована")
        }

        // Units, as in processScanSmart: a pack's mark counts its quantity.
        val currentQty = getMarksForItem(item.id).sumOf { it.quantity }
        val isPack = scannedGtin == catalogItem.gtinPack
        val increaseBy = if (isPack && catalogItem.ratioPack > 0) catalogItem.ratioPack else 1

        // Example: 18 of 20 units present and a pack of 6 gives 24 > 20, so the scan is rejected
        // with 2 remaining.
        if (currentQty + increaseBy > item.qtyTotalUnits) {
            val remaining = item.qtyTotalUnits - currentQty
            return ValidationResult(
                false,
                "Превышение! Скан добавит $increaseBy шт., а осталось $remaining"
            )
        }

        val markEntity = MarkEntity(itemId = item.id, code = code, quantity = increaseBy)
        val insertedId = dao.insertMark(markEntity)

        return if (insertedId == -1L) {
            ValidationResult(false, "Ошибка добавления в БД")
        } else {
            // The pack flag here is increaseBy > 1, so a pack GTIN with ratioPack 1 is reported as
            // a single mark.
            val successMsg = if (increaseBy > 1) "Добавлена упаковка ($increaseBy шт.)" else "Марка добавлена"
            ValidationResult(true, successMsg, increaseBy > 1, increaseBy)
        }
    }

    suspend fun removeMark(itemId: String, code: String) {
        dao.deleteMark(itemId, code)
    }

    /**
     * Codes that match no stored mark are skipped and not counted. Example: three codes with one
     * unknown gives "Удалено марок: 2". docId appears only in the log.
     */
    suspend fun deleteMarks(docId: String, markCodes: List<String>): ValidationResult = withContext(Dispatchers.IO) {
        try {
            var deleted = 0
            for (code in markCodes) {
                val mark = dao.getMarkByCode(code) ?: continue
                // Deletes by the item id found on the stored mark, so the code is removed from
                // whichever line holds it.
                dao.deleteMark(mark.itemId, code)
                deleted++
            }
            Log.d("DELETE_MARKS", "Документ $docId: удалено марок $deleted")
            ValidationResult(true, "Удалено марок: $deleted")
        } catch (e: Exception) {
            ValidationResult(false, "Ошибка удаления марок: ${e.message}")
        }
    }

    /**
     * Any exception from the dao becomes a failed ValidationResult instead of propagating.
     */
    suspend fun updateDocStatus(docId: String, status: String): ValidationResult {
        return try {
            dao.updateDocStatus(docId, status)
            ValidationResult(true, "Статус обновлен")
        } catch (e: Exception) {
            ValidationResult(false, "Ошибка обновления: ${e.message}")
        }
    }

    /**
     * Sets SHORTAGE without checking the marks. updateDocStatus reports its own errors in its
     * result, and that result is not checked here.
     */
    suspend fun forceCloseDocument(docId: String): ValidationResult {
        return try {
            updateDocStatus(docId, "SHORTAGE")
            ValidationResult(true, "Документ закрыт с недостачей")
        } catch (e: Exception) {
            ValidationResult(false, "Ошибка закрытия с недостачей: ${e.message}")
        }
    }

    /**
     * canCloseDocument fails only for a missing document, so any existing document becomes CLOSED
     * here, even with a shortage.
     */
    suspend fun closeDocument(docId: String): ValidationResult {
        return try {
            val canClose = canCloseDocument(docId)
            if (!canClose.ok) return canClose
            updateDocStatus(docId, "CLOSED")
            ValidationResult(true, "Документ успешно закрыт")
        } catch (e: Exception) {
            ValidationResult(false, "Ошибка закрытия документа: ${e.message}")
        }
    }
}
