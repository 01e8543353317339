/*
 * Drives the app's Compose screens the way a user would: the main menu, the exit dialog, the
 * network and data settings, and the exchange screen. Each test checks what the screen shows and
 * what the step leaves behind in shared preferences, in the DAO or in the test server's folder.
 * The rule, repository, server and click, back and wait helpers all come from ScreenTest, and
 * every test starts on the main menu.
 */
package com.garterex.marking.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.garterex.marking.Launcher
import com.garterex.marking.ScreenTest
import com.garterex.marking.offer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.ServerSocket

class MenuAndSettingsTest : ScreenTest() {
    /**
     * A getter, so every use reads repo.dao as it is at that moment, not once when the test is
     * built.
     */
    private val dao get() = repo.dao
    /**
     * onNodeWithText must match exactly one node, so the assertion fails when the text is missing
     * or appears twice.
     */
    private fun shows(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    @Test
    fun startShowsTheMainMenu() {
        // assertEquals on a list also checks order and count: five cards in this order and no
        // other texts on the root.
        assertEquals(
            listOf("Документы", "Архив", "Обмен", "Настройки", "Выход"),
            Launcher.screenTexts(rule.onRoot().fetchSemanticsNode())
        )
    }

    @Test
    fun menuOpensEachScreenAndBackReturns() {
        // Each pair is a menu card and a text that only its screen shows. After back, "Выход" on
        // the menu proves the app has returned.
        for ((card, mark) in listOf("Документы" to "Нет документов", "Архив" to "Архив пуст", "Обмен" to "Загрузить", "Настройки" to "Настройки сети")) {
            click(card)
            shows(mark)
            back()
            shows("Выход")
        }
        click("Настройки")
        click("Настройки данных")
        // The toolbar's "Назад" leaves the data page for the network settings page, and a second
        // one returns to the menu.
        rule.onNodeWithContentDescription("Назад").performClick()
        shows("Настройки сети")
        rule.onNodeWithContentDescription("Назад").performClick()
        shows("Документы")
    }

    @Test
    fun exitDialogFromTheCardAndFromBack() {
        click("Выход")
        shows("Выйти из приложения?")
        click("Отмена")
        rule.onNodeWithText("Выйти из приложения?").assertDoesNotExist()

        back()
        shows("Выйти из приложения?")
        click("Отмена")
        rule.onNodeWithText("Выйти из приложения?").assertDoesNotExist()
        // Cancelling, whether from the card or from back, must close the dialog and leave the
        // activity running.
        assertFalse(rule.activity.isFinishing)

        back()
        click("Выйти")
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun networkSettingsAreSavedAndChecked() {
        click("Настройки")
        click("Настройки сети")
        // performTextReplacement replaces the whole field, so prefilled text never stays behind.
        // The empty value clears the agent folder.
        fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
        type("Хост", "127.0.0.1")
        type("Порт", server.port.toString())
        type("Пользователь", "agent")
        type("Пароль", "secret")
        type("Папка агента", "")
        type("Таймаут, с", "5")
        click("Проверить связь")
        waitForText("Связь с FTP успешно установлена!")

        // Only "Проверить связь" was clicked before this, so the check itself has already stored
        // every typed value. ftp_passive must be stored as true, because the lookup's default of
        // false would fail the assertion.
        val prefs = rule.activity.getSharedPreferences("ftp_prefs", Context.MODE_PRIVATE)
        assertEquals("127.0.0.1", prefs.getString("ftp_host", null))
        assertEquals(server.port, prefs.getInt("ftp_port", 0))
        assertEquals("agent", prefs.getString("ftp_user", null))
        assertEquals("secret", prefs.getString("ftp_pass", null))
        assertEquals(5, prefs.getInt("ftp_timeout", 0))
        assertTrue(prefs.getBoolean("ftp_passive", false))

        // ServerSocket(0) takes a free port and closes it at the end of use, so nothing listens
        // there and the check must fail.
        type("Порт", ServerSocket(0).use { it.localPort }.toString())
        click("Проверить связь")
        waitForText("Не удалось подключиться к FTP. Проверьте настройки.")

        click("Сохранить")
        shows("Настройки данных")
        // The check's result stays on its page: Обмен opens without it.
        back()
        click("Обмен")
        shows("Загрузить")
        assertFalse(exists("Не удалось подключиться"))
    }

    @Test
    fun clearingDataEmptiesTheDocuments() {
        download()
        assertEquals(3, runBlocking { dao.getDocsCount() })

        click("Настройки")
        click("Настройки данных")
        click("Очистить данные")
        waitForText("Данные очищены")
        // The count is polled for up to 10 000 ms, because the message alone does not prove the
        // rows are gone.
        rule.waitUntil(10_000) { runBlocking { dao.getDocsCount() } == 0 }
    }

    @Test
    fun exchangeDownloadsAndUploads() {
        server.offer()
        click("Обмен")
        // Before any download there is nothing to send, so the upload button must be absent.
        rule.onNodeWithText("Выгрузить все").assertDoesNotExist()
        click("Загрузить")
        waitForText("Синхронизация завершена")
        click("OK")
        back()
        click("Документы")
        waitForText("ООО Ромашка")
        shows("ИП Иванов")
        back()

        // Closing all three downloaded documents is what makes "Выгрузить все" appear. The upload
        // must then leave To1C.zip in the server's home.
        runBlocking { listOf("D1", "D2", "D3").forEach { dao.updateDocStatus(it, "CLOSED") } }
        click("Обмен")
        waitForText("Выгрузить все")
        click("Выгрузить все")
        waitForText("успешно выгружены и архивированы")
        assertTrue(File(server.home, "To1C.zip").isFile)
    }
}
