/*
 * Base of the screen tests: MainActivity under Robolectric on a phone-sized screen, an FTP server
 * on 127.0.0.1 that the app's settings point at, and the helpers that the tests share.
 */
package com.garterex.marking

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garterex.marking.data.AppDb
import com.garterex.marking.data.Repository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
abstract class ScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    protected lateinit var server: TestFtpServer
    protected val repo: Repository by lazy { Repository(AppDb.getInstance(rule.activity).docsDao(), rule.activity) }

    @Before
    fun startServer() {
        server = TestFtpServer()
        pointAppAt(rule.activity, server.port)
    }

    @After
    fun stopServer() {
        server.close()
        resetProcessState()
    }

    /** Brings the standard documents in through the app's own download. */
    protected fun download() = runBlocking {
        server.offer()
        repo.syncFromFtp()
    }

    protected fun click(text: String) = rule.onNodeWithText(text).performClick()
    protected fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    protected fun exists(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    protected fun waitForText(text: String) = rule.waitUntil(20_000) { exists(text) }
}
