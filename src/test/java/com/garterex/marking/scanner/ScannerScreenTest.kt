/*
 * Drives the scanner screen with Compose UI tests built on ScreenTest. Before each test the
 * standard documents are downloaded and the camera permission is granted. Each scan draws a
 * DataMatrix picture of a mark code and puts its path in the camera.standin.picture property, then
 * waits on the activity's DocsViewModel uiState. The scan helper first waits for Idle, after the
 * previous result card has closed. As soon as a result arrives it clears the property, so the same
 * picture does not produce a second result.
 */
package com.garterex.marking.scanner

import android.Manifest
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.garterex.marking.GTIN_JUICE
import com.garterex.marking.GTIN_MILK
import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.data.UiState
import com.garterex.marking.dataMatrixPicture
import com.garterex.marking.ScreenTest
import com.garterex.marking.markCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

class ScannerScreenTest : ScreenTest() {
    /**
     * Each test instance writes its pictures to a fresh temporary directory.
     */
    private val dir: File = Files.createTempDirectory("pictures").toFile()

    @Before
    fun setUp() {
        download()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun hidePicture() {
        System.clearProperty("camera.standin.picture")
    }

    /**
     * Taken from the activity's ViewModelProvider on every use, so it is the same instance the
     * screen uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[DocsViewModel::class.java]
    /**
     * The stored codes for line D1_1, the milk line.
     */
    private fun marks() = runBlocking { repo.dao.getMarksForItemOnce("D1_1").map { it.code } }

    private fun showToCamera(code: String, name: String) {
        System.setProperty("camera.standin.picture", dataMatrixPicture(code, File(dir, "$name.png")).path)
    }

    /** Once the last result card has closed, shows the code until the view model reports on it. */
    private fun scan(code: String, name: String): UiState {
        rule.waitUntil(20_000) { vm.uiState.value == UiState.Idle }
        showToCamera(code, name)
        rule.waitUntil(20_000) { vm.uiState.value.let { it is UiState.Success || it is UiState.Error } }
        System.clearProperty("camera.standin.picture")
        return vm.uiState.value
    }

    @Test
    fun scanningMarksOfADocumentLine() {
        rule.onNodeWithText("Документы").performClick()
        waitForText("ООО Ромашка")
        rule.onNodeWithText("ООО Ромашка").performClick()
        waitForText("Молоко")
        rule.onNodeWithText("Молоко").performClick()
        waitForText("Сканирование марки")

        val milk = markCode(GTIN_MILK, "S1")
        val stored = scan(milk, "milk") as UiState.Success
        assertTrue(stored.message.contains("Check GTIN совпадает"))
        assertEquals(listOf(milk), marks())
        // The result card shows the code and its status, and in auto mode it closes after 3 s.
        val shownAt = rule.mainClock.currentTime
        waitForText("0104600000000017")
        waitForText("Check GTIN совпадает")
        waitForText("Добавлено: 1 шт.")
        rule.waitUntil(10_000) { !exists("0104600000000017") }
        // Measured on the compose test's mainClock, so the 3000 ms is test time, not wall time.
        assertTrue(rule.mainClock.currentTime - shownAt >= 3000)

        assertEquals(UiState.Error("Status: Warning Внимание: Код уже добавлен!"), scan(milk, "milk"))
        assertEquals(UiState.Error("Status: Warning Товар 'Сок' не в этом документе"), scan(markCode(GTIN_JUICE, "J1"), "juice"))
        // A refused code's card tells why.
        waitForText("Товар 'Сок' не в этом документе")

        // Manual mode only checks the code.
        rule.waitUntil(20_000) { vm.uiState.value == UiState.Idle }
        // Switches the toggle from auto to manual mode. S2 is then only checked, so marks() still
        // holds just S1.
        rule.onNode(isToggleable()).performClick()
        val checked = scan(markCode(GTIN_MILK, "S2"), "milk2") as UiState.Success
        assertTrue(checked.message.contains("Check GTIN совпадает"))
        assertEquals(listOf(milk), marks())

        waitForText("0104600000000017")
        // Closing the card and going back leads to the document, where the milk line's fact is
        // shown as 1.
        rule.onNodeWithContentDescription("Закрыть").performClick()
        rule.onNodeWithContentDescription("Назад").performClick()
        waitForText("Товар,    сошлось: 0 из 3")
        rule.onNodeWithText("1").assertExists()
        // The left screen scans no more: a code shown now reaches nobody.
        showToCamera(markCode(GTIN_MILK, "S3"), "milk3")
        // Thirty rounds of 50 ms sleeps with idle waits give the app time to react, and uiState
        // must stay Idle throughout.
        repeat(30) { Thread.sleep(50); rule.waitForIdle() }
        assertEquals(UiState.Idle, vm.uiState.value)
    }
}
