/*
 * Compose UI tests of the document list, the document detail and the archive screens, built on
 * ScreenTest, with the standard documents downloaded before each test. They drive the UI by
 * visible text through click, waitForText and the pick menu helper. Results are checked both on
 * screen and through repo.dao; status changes made from the UI are polled with waitUntil, since
 * they are not seen at once. listed reads the document order from the text after '№ ', so the sort
 * and filter checks compare the numbers P-7, R-1 and V-3.
 */
package com.garterex.marking.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.garterex.marking.GTIN_JUICE
import com.garterex.marking.GTIN_MILK
import com.garterex.marking.ScreenTest
import com.garterex.marking.markCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DocumentScreensTest : ScreenTest() {
    @Before
    fun setUp() {
        download()
    }

    private fun status(id: String) = runBlocking { repo.dao.getDocStatus(id) }
    /**
     * Polls the DAO status for up to 10 seconds.
     */
    private fun waitForStatus(id: String, expected: String) = rule.waitUntil(10_000) { status(id) == expected }

    /** The numbers of the listed documents, top to bottom. */
    private fun listed(): List<String> = rule.onAllNodes(hasText("№ ", substring = true)).fetchSemanticsNodes()
        .map { node -> node.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString { it.text } }
        .map { it.substringAfter("№ ").substringBefore(" ") }

    private fun pick(menu: String, option: String) {
        // A menu's label is its current choice followed by ▼, so callers pass the choice shown
        // now, not a fixed menu name.
        click("$menu ▼")
        click(option)
    }

    @Test
    fun listTabsAndSortOrders() {
        click("Документы")
        waitForText("ООО Ромашка")
        // The date sort is in effect at the start. Number order gives the same result here, while
        // the sum and name sorts reorder the list.
        assertEquals(listOf("P-7", "R-1", "V-3"), listed())
        pick("По дате", "По номеру")
        assertEquals(listOf("P-7", "R-1", "V-3"), listed())
        pick("По номеру", "По сумме")
        assertEquals(listOf("R-1", "P-7", "V-3"), listed())
        pick("По сумме", "По названию")
        assertEquals(listOf("P-7", "V-3", "R-1"), listed())
        pick("По названию", "По дате")
        assertEquals(listOf("P-7", "R-1", "V-3"), listed())

        // Each type filter shows one document, and the closed filter shows none until D3 is
        // closed.
        pick("Все", "Реализации")
        assertEquals(listOf("R-1"), listed())
        pick("Реализации", "Поступления")
        assertEquals(listOf("P-7"), listed())
        pick("Поступления", "Возвраты")
        assertEquals(listOf("V-3"), listed())
        pick("Возвраты", "Закрытые")
        rule.onNodeWithText("Нет закрытых документов").assertIsDisplayed()

        // Closing D3 through the repository changes the open closed-documents list without any
        // user action, so the list is polled.
        runBlocking { repo.closeDocument("D3") }
        rule.waitUntil(10_000) { listed() == listOf("V-3") }
        pick("Закрытые", "Возвраты")
        // D3 is closed now, so the returns filter is empty and shows its empty-list text.
        rule.onNodeWithText("Нет документов возврата").assertIsDisplayed()
    }

    @Test
    fun documentShowsLinesWithPlanAndFact() {
        runBlocking { repo.processScanSmart("D1", markCode(GTIN_MILK, "A")) }
        click("Документы")
        waitForText("ООО Ромашка")
        click("ООО Ромашка")
        waitForText("Молоко")
        // The header counts lines whose fact matches the plan, none of 3 here. 1000 and 12 are
        // plans, and 1 is the milk line's fact after one mark.
        rule.onNodeWithText("Товар,    сошлось: 0 из 3").assertIsDisplayed()
        rule.onNodeWithText("1000").assertIsDisplayed()
        rule.onNodeWithText("12").assertIsDisplayed()
        rule.onNodeWithText("1").assertIsDisplayed()

        // Deleting the line's marks lowers its fact.
        rule.onNodeWithContentDescription("Удалить марки: Молоко").performClick()
        waitForText("Успешно удалено 1 марок.")
        click("OK")
        // The fact of 1 disappears because the milk line now has no marks.
        rule.onNodeWithText("1").assertDoesNotExist()
        assertEquals(0, runBlocking { repo.dao.countMarksForItem("D1_1") })
    }

    @Test
    fun closingFromTheListAndFromTheDetailScreen() {
        runBlocking { repo.processScanSmart("D2", markCode(GTIN_JUICE, "J1")) }
        click("Документы")
        waitForText("ООО Ромашка")

        // A long click opens a document's actions. D1 has no marks, so closing with a shortage is
        // offered.
        rule.onNodeWithText("ООО Ромашка").performTouchInput { longClick() }
        waitForText("Закрыть с недостачей")
        click("Закрыть с недостачей")
        waitForStatus("D1", "SHORTAGE")

        // D2 holds its juice mark, so a plain close is offered.
        rule.onNodeWithText("ИП Иванов").performTouchInput { longClick() }
        waitForText("Закрыть документ")
        click("Закрыть документ")
        waitForStatus("D2", "CLOSED")

        // D1 is already SHORTAGE; the confirmation offered now moves it to CLOSED.
        rule.onNodeWithText("ООО Ромашка").performTouchInput { longClick() }
        click("Подтвердить закрытие")
        waitForStatus("D1", "CLOSED")

        // From the detail screen: the header opens the actions; closing with shortage goes back.
        click("ООО Вектор")
        waitForText("сошлось: 0 из 1")
        // Clicking the header text opens the same actions on the detail screen.
        click("Товар,    сошлось: 0 из 1")
        waitForText("Закрыть с недостачей")
        click("Закрыть с недостачей")
        waitForStatus("D3", "SHORTAGE")
        // After closing with a shortage the app is back on the list, shown by D1's point name.
        waitForText("ООО Ромашка")

        click("ООО Вектор")
        waitForText("сошлось: 0 из 1")
        click("Товар,    сошлось: 0 из 1")
        // On a second opening, the confirmation moves D3 from SHORTAGE to CLOSED.
        click("Подтвердить закрытие")
        waitForText("Документ успешно закрыт")
        assertEquals("CLOSED", status("D3"))
    }

    @Test
    fun archiveShowsUploadedDocumentsByDay() {
        runBlocking {
            repo.closeDocument("D1")
            // Upload and archiving are separate repository calls; only after both does D1 appear
            // in the archive.
            assert(repo.uploadAllDocuments())
            repo.markUploadedDocsAsArchived()
        }
        click("Архив")
        waitForText("ООО Ромашка")
        // The group heading shows today in dd.MM.yyyy form with the default locale, since the
        // archive time was just set.
        rule.onNodeWithText("Выгрузка от " + SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())).assertIsDisplayed()
        // D2 was never closed, so it was neither uploaded nor archived.
        rule.onNodeWithText("ИП Иванов").assertDoesNotExist()

        click("ООО Ромашка")
        waitForText("Молоко")
        back()
        // Going back from the detail screen returns to the archive with its group heading.
        waitForText("Выгрузка от")
    }
}
