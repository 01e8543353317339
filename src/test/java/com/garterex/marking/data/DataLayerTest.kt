/*
 * Exercises the data layer end to end under Robolectric. Each test starts a TestFtpServer, points
 * the app at its port and builds a fresh DocsViewModel, whose repo and DAO then download the
 * exchange XML, apply scan rules, close documents and upload closed ones back as a zip. tearDown
 * closes the server and resets process state, so no test sees another's data. The download and doc
 * helpers wrap suspend repository and DAO calls in runBlocking. View model flows and uiState
 * change asynchronously, so they are read with awaitValue and waitFor rather than at once.
 */
package com.garterex.marking.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.garterex.marking.GTIN_BREAD
import com.garterex.marking.GTIN_JUICE
import com.garterex.marking.GTIN_MILK
import com.garterex.marking.GTIN_WATER_PACK
import com.garterex.marking.STANDARD_DOCS
import com.garterex.marking.TestFtpServer
import com.garterex.marking.awaitValue
import com.garterex.marking.resetProcessState
import com.garterex.marking.exchangeXml
import com.garterex.marking.markCode
import com.garterex.marking.offer
import com.garterex.marking.pointAppAt
import com.garterex.marking.waitFor
import com.garterex.marking.worker.AutoSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: TestFtpServer
    private lateinit var vm: DocsViewModel
    /**
     * Both are getters, not stored values, so they always read through the vm that setUp creates
     * anew for each test.
     */
    private val repo get() = vm.repo
    private val dao get() = vm.repo.dao

    @Before
    fun setUp() {
        // Order matters: the port is only known once the server is started, and pointAppAt runs
        // before DocsViewModel is created.
        server = TestFtpServer()
        pointAppAt(app, server.port)
        vm = DocsViewModel(app)
    }

    @After
    fun tearDown() {
        server.close()
        // Runs after the server is closed so that no state kept in the process outlives the test.
        resetProcessState()
    }

    /**
     * Offers one exchange file on the server and runs a blocking sync. With no argument the file
     * is exchangeXml() with its standard arguments; callers pass their own XML to change the
     * documents or set the clear flag.
     */
    private fun download(xml: String = exchangeXml()) = runBlocking {
        server.offer(xml)
        repo.syncFromFtp()
    }

    /**
     * Reads a document with its items once; the result is null when the id is absent, which the
     * purge and clear checks rely on.
     */
    private fun doc(id: String) = runBlocking { dao.getDocOnce(id) }

    @Test
    fun downloadBringsCatalogDocumentsAndLines() {
        download()

        val d1 = doc("D1")!!
        assertEquals("NEW", d1.doc.status)
        assertEquals("Реализация", d1.doc.type)
        assertEquals("ООО Ромашка", d1.doc.pointName)
        // Items are sorted by lineNumber first, so the check does not depend on the order the DAO
        // returns them in.
        assertEquals(listOf(2, 12, 1000), d1.items.sortedBy { it.lineNumber }.map { it.qtyTotalUnits })
        // Matched by the same sort, the third line, with 1000 units, is the only one not subject
        // to marking.
        assertEquals(listOf(true, true, false), d1.items.sortedBy { it.lineNumber }.map { it.isMarked })
        // The same download fills the catalog: GTIN_MILK maps to SKU id SKU1, read here straight
        // from the database singleton.
        assertEquals("SKU1", runBlocking { AppDb.getInstance(app).catalogDao().findByGtin(GTIN_MILK) }!!.id)
        // The list of all documents is newest first, across the two date forms.
        assertEquals(listOf("D2", "D1", "D3"), vm.allDocs.awaitValue { it.size == 3 }.map { it.doc.id })
        // dateIso is asserted in year-month-day hour:minute:second form.
        assertEquals("2025-03-05 10:00:00", d1.doc.dateIso)
    }

    @Test
    fun downloadKeepsLocalStatusesAndHonoursTheClearFlag() {
        download()
        // Closing locally first gives the second download a status that it must not overwrite.
        assertTrue(runBlocking { repo.closeDocument("D1") }.ok)

        download()
        assertEquals("CLOSED", doc("D1")!!.doc.status)

        // Dropping the first standard document and setting clear=true makes the sync remove
        // documents absent from the file: D1 is gone, while D2 is read again and is still NEW.
        download(exchangeXml(docs = STANDARD_DOCS.drop(1), clear = true))
        assertNull(doc("D1"))
        assertEquals("NEW", doc("D2")!!.doc.status)
    }

    @Test
    fun syncPurgesOldArchivedDocumentsAndFailsWithoutTheZip() {
        // One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        runBlocking {
            // OLD was archived 8 days ago and RECENT 1 day ago. The asserts below expect only OLD
            // to be purged, so the age limit lies between the two.
            dao.upsertDocs(listOf(
                ShipmentDocEntity("OLD", "Реализация", "1", "01.01.2025", "A", "ARCHIVED", "1", archiveTimestamp = now - 8 * day),
                ShipmentDocEntity("RECENT", "Реализация", "2", "01.01.2025", "B", "ARCHIVED", "1", archiveTimestamp = now - day)
            ))
        }

        // Nothing was offered, so there is no zip on the server and syncFromFtp throws. The
        // asserts after it check that the purge of old archived documents still took place.
        assertThrows(Exception::class.java) { runBlocking { repo.syncFromFtp() } }
        assertNull(doc("OLD"))
        assertEquals("ARCHIVED", doc("RECENT")!!.doc.status)
    }

    @Test
    fun scanRulesOfTheRepository() = runBlocking {
        download()
        // A local suspend helper bound to document D1; insert=false asks for a check without
        // storing the mark.
        suspend fun scan(gtin: String, serial: String, insert: Boolean = true) = repo.processScanSmart("D1", markCode(gtin, serial), insert)

        // Refusals are checked by message, in turn for an unknown GTIN, a known product that is
        // not in D1, a product without marking, and an unknown document.
        assertEquals("GTIN 04699999999999 не найден в справочнике", scan("04699999999999", "X").message)
        assertEquals("Товар 'Сок' не в этом документе", scan(GTIN_JUICE, "X").message)
        assertEquals("Товар не подлежит маркировке", scan(GTIN_BREAD, "X").message)
        assertEquals("Документ не найден", repo.processScanSmart("NONE", markCode(GTIN_MILK, "A")).message)

        // The dry run reports ok but stores nothing, so the count for item D1_1 stays 0.
        val dry = scan(GTIN_MILK, "A", insert = false)
        assertTrue(dry.ok)
        assertEquals(0, dao.countMarksForItem("D1_1"))

        // The milk line D1_1 plans 2 units: A and B fit, a second A is refused as a duplicate, and
        // C is over the plan with 0 left.
        assertEquals(ValidationResult(true, "Добавлена Штука"), scan(GTIN_MILK, "A"))
        assertEquals("Этот код уже отсканирован", scan(GTIN_MILK, "A").message)
        assertTrue(scan(GTIN_MILK, "B").ok)
        assertEquals("Превышение! Осталось: 0", scan(GTIN_MILK, "C").message)

        // A pack counts its ratio: two packs of 6 fill the line of 12, a third is over it.
        assertEquals(ValidationResult(true, "Добавлена Упаковка (6 шт.)", true, 6), scan(GTIN_WATER_PACK, "P1"))
        assertTrue(scan(GTIN_WATER_PACK, "P2").ok)
        assertEquals("Превышение! Осталось: 0", scan(GTIN_WATER_PACK, "P3").message)
    }

    @Test
    fun smartScanReportsThroughUiStateAndScanEvents() {
        download()
        val events = mutableListOf<ScanEvent>()
        // Collecting on Dispatchers.Main.immediate records each ScanEvent as it is emitted; the
        // collector is cancelled at the end of the test.
        val collector = CoroutineScope(Dispatchers.Main.immediate).launch { vm.scanEvents.collect { events.add(it) } }
        // Waits for a new event before reading uiState, so the state returned belongs to this scan
        // and not to the one before it.
        fun scan(code: String, target: String?, already: List<String> = emptyList(), insert: Boolean = true): UiState {
            val before = events.size
            vm.handleSmartScan("D1", code, target, already, insert)
            waitFor { events.size > before }
            return vm.uiState.value
        }
        val milk = markCode(GTIN_MILK, "A")

        // With insert=false the result is still Success with the GTIN check message, but no mark
        // is stored.
        val checked = scan(milk, GTIN_MILK, insert = false) as UiState.Success
        assertTrue(checked.message.contains("Check GTIN совпадает"))
        assertEquals(0, runBlocking { dao.countMarksForItem("D1_1") })

        val added = scan(milk, GTIN_MILK) as UiState.Success
        // The success message lists the GTIN, the serial and the status on separate lines.
        assertTrue(added.message.contains("GTIN: $GTIN_MILK\nSN: A\nStatus: Check GTIN совпадает"))
        assertEquals(ScanEvent.Success, events.last())
        assertEquals(1, runBlocking { dao.countMarksForItem("D1_1") })

        // The first call passes the code with a leading space and the same code in already, and
        // gets the already-added warning. The second passes no list and is refused by the mark
        // stored in the database.
        assertEquals(UiState.Error("Status: Warning Внимание: Код уже добавлен!"), scan(" $milk", GTIN_MILK, already = listOf(milk)))
        assertEquals(UiState.Error("Status: Warning Этот код уже отсканирован"), scan(milk, GTIN_MILK))
        assertEquals(ScanEvent.Error, events.last())

        // Another product of the document is stored, but reported as not the scanned line's.
        val other = scan(markCode(GTIN_MILK, "B"), GTIN_JUICE) as UiState.Success
        assertTrue(other.message.contains("Warning GTIN не совпадает!"))
        assertEquals(ScanEvent.Error, events.last())

        // With no target line the pack is still accepted, and the message reports its ratio of 6
        // units.
        val pack = scan(markCode(GTIN_WATER_PACK, "P1"), null) as UiState.Success
        assertTrue(pack.message.contains("Check GTIN совпадает\nДобавлено как упаковка: 6 шт."))
        collector.cancel()
    }

    @Test
    fun closingFollowsTheShortageRule() = runBlocking {
        download()
        // D2 has no marks yet, so it can only be closed with a shortage, and calculateShortage is
        // true.
        assertEquals(ValidationResult(true, "Документ можно закрыть с недостачей"), repo.canCloseDocument("D2"))
        assertFalse(repo.canCloseDocument("NONE").ok)
        assertTrue(repo.calculateShortage("D2"))

        // One juice mark, J1, fills D2, after which a plain close is allowed and there is no
        // shortage.
        repo.processScanSmart("D2", markCode(GTIN_JUICE, "J1"))
        assertEquals(ValidationResult(true, "Документ можно закрыть"), repo.canCloseDocument("D2"))
        assertFalse(repo.calculateShortage("D2"))
        assertTrue(repo.closeDocument("D2").ok)
        assertEquals("CLOSED", dao.getDocStatus("D2"))

        // forceCloseDocument gives SHORTAGE rather than CLOSED, here on D3, which has no scans.
        assertTrue(repo.forceCloseDocument("D3").ok)
        assertEquals("SHORTAGE", dao.getDocStatus("D3"))
        assertFalse(repo.closeDocument("NONE").ok)
    }

    @Test
    fun uploadSendsClosedDocumentsAndArchivesThem() {
        download()
        val milk = markCode(GTIN_MILK, "A")
        runBlocking {
            repo.processScanSmart("D1", milk)
            repo.closeDocument("D1")
            repo.forceCloseDocument("D3")
        }

        // A ServerSocket on port 0 takes a free port and closes it at once, so the app points at a
        // port where nothing listens and the upload fails.
        pointAppAt(app, ServerSocket(0).use { it.localPort })
        vm.uploadAllDocuments()
        // Allows up to 40 s for the failing upload to report an error. D1 must then still be
        // CLOSED, not archived.
        waitFor(40_000) { vm.uiState.value is UiState.Error }
        assertEquals("CLOSED", doc("D1")!!.doc.status)

        pointAppAt(app, server.port)
        // With the server back, the two closed documents, D1 (CLOSED) and D3 (SHORTAGE), are sent,
        // so the message counts 2.
        vm.uploadAllDocuments()
        waitFor { vm.uiState.value is UiState.Success }
        assertEquals("Все документы (2 шт.) успешно выгружены и архивированы!", (vm.uiState.value as UiState.Success).message)

        // The upload leaves To1C.zip in the server's home; its first entry must be To1C.xml, read
        // back as UTF-8.
        val xml = ZipInputStream(File(server.home, "To1C.zip").inputStream()).use { zip ->
            assertEquals("To1C.xml", zip.nextEntry!!.name)
            zip.readBytes().toString(Charsets.UTF_8)
        }
        // CLOSED and SHORTAGE are written with different status words, and D2, which is still
        // open, is left out.
        assertTrue(xml.contains("""ID_Документа="D1" Тип_Документа="Реализация" Статус_Документа="Закрыт""""))
        assertTrue(xml.contains("""ID_Документа="D3" Тип_Документа="Возврат_От_Покупателя" Статус_Документа="Недостача""""))
        assertFalse(xml.contains("""ID_Документа="D2""""))
        // Each mark is sent as the Base64 of the raw code's bytes.
        assertTrue(xml.contains("<Марка>" + Base64.getEncoder().encodeToString(milk.toByteArray()) + "</Марка>"))

        val d1 = doc("D1")!!.doc
        val d3 = doc("D3")!!.doc
        assertEquals(listOf("ARCHIVED", "ARCHIVED"), listOf(d1.status, d3.status))
        // Documents archived in one upload share one archiveTimestamp, and the next check finds
        // them in a single group of groupedArchivedDocs.
        assertEquals(d1.archiveTimestamp, d3.archiveTimestamp)
        val groups = vm.groupedArchivedDocs.awaitValue { it.isNotEmpty() }
        assertEquals(listOf(setOf("D1", "D3")), groups.map { g -> g.documents.map { it.doc.id }.toSet() })
        // Archived documents drop out of allDocs, so only D2 remains.
        assertEquals(listOf("D2"), vm.allDocs.awaitValue { it.size == 1 }.map { it.doc.id })
    }

    @Test
    fun automaticDownloadIsScheduledAndDownloads() {
        // Before any work is run, the unique work auto_sync_worker must already be ENQUEUED.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_sync_worker").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

        server.offer()
        // The worker is built directly and doWork is called, so it runs at once against the
        // default file offered just before; 3 documents arrive.
        val worker = TestListenableWorkerBuilder<AutoSyncWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(3, runBlocking { dao.getDocsCount() })
    }
}
